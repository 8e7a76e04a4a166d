/*
 * Holds profile field keys and status codes for the love feature, and builds the option lists for
 * its pickers. When the default locale's ISO3 language is not "kor", numeric options are converted
 * to US units: income ×10, feet, pounds, and miles. Each builder clears and refills one static
 * list and returns that same object, so a later call changes the list a caller already holds.
 * getWeightWord turns a height and weight in the same unit system into a body-type word from a
 * string array.
 */
package kr.co.syviro.mobi.sospecial.activities.love;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

import kr.co.syviro.mobi.sospecial.R;

public class LoveConsts {
	/*
	 * SSP Service iso3 language codes
	 */
	public static final String KR_ISO3LANGUAGE = "kor";

	/**
	 * Request status codes, numbered 0 to 3.
	 */
	public static final int CONNECTING = 0;
	public static final int FAVORITE = 1;
	public static final int SUCCEED = 2;
	public static final int FAILED = 3;
	
	/**
	 * Key groups: required fields, optional fields, and free-text descriptions. The single
	 * constants below use the same strings.
	 */
	public static final String[] ESSENTIAL_KEYS = {"gender", "age", "height", "weight", "coordinate", "address", "job", "bloodType"};
	public static final String[] OPTIONAL_KEYS = {"educationLv", "annualIncome", "educationStage", "house", "car", "cigarette", "drink", "religion"};
	public static final String[] ADDITIONAL_KEYS = {"educationDesc", "houseDesc", "carDesc", "cigaretteDesc", "drinkDesc", "religionDesc", "jobDesc"};
	
	public static final String GENDER = "gender";
	public static final String BLOODTYPE = "bloodType";
	public static final String HEIGHT = "height";
	public static final String WEIGHT = "weight";
	public static final String AGE = "age";
	public static final String JOB = "job";
	public static final String COORDINATE = "coordinate";
	public static final String EDUCATION_LV = "educationLv";
	public static final String EDUCATION_STAGE = "educationStage";
	public static final String ANNUALINCOME = "annualIncome";
	public static final String HOUSE = "house";
	public static final String CAR = "car";
	public static final String CIGARETTE = "cigarette";
	public static final String DRINK = "drink";
	public static final String RELIGION = "religion";
	public static final String ADDRESS = "address";
	
	public static final String JOB_DESC = "jobDesc";
	public static final String EDUCATION_DESC = "educationDesc";
	public static final String HOUSE_DESC = "houseDesc";
	public static final String CAR_DESC = "carDesc";
	public static final String CIGARETTE_DESC = "cigaretteDesc";
	public static final String DRINK_DESC = "drinkDesc";
	public static final String RELIGION_DESC = "religionDesc";
	
	public static final String FILE_MY_INFO_NAME = "SSPloveMyInfo.ser";
	public static final String FILE_SEARCH_INFO_NAME = "SSPloveSearhInfo.ser";
	
	public static final String RECOMMEND = "recommend";

    /**
     * Shared static lists, reused by every call to their builders.
     */
    private static ArrayList<String> mAges =  new ArrayList<String>();
    private static ArrayList<String> mJobs = new ArrayList<String>();
    private static ArrayList<String> mIncomes = new ArrayList<String>();
    private static ArrayList<String> mHeights = new ArrayList<String>();
    private static ArrayList<String> mWeights = new ArrayList<String>();
    private static ArrayList<String> mAcademics = new ArrayList<String>(); 
    private static ArrayList<String> mLocation = new ArrayList<String>();
	
	/**
	 * Ages of loveInfo consists of Korea + US
	 */
    public static ArrayList<String> getAges() {
    	mAges.clear();
    	
    	// Both ends are included, giving 61 entries, "20" to "80".
    	for(int i = 20; i <=80; i++) {
			mAges.add(String.valueOf(i));
		}
    	return mAges;
	}
    
    /**
     * Jobs of loveInfo consists of Korea + US
     */
    public static ArrayList<String> getJobs(Context context) {
    	mJobs.clear();
    	
    	// Copies the array in resource order, so the list order follows the resource file.
    	String[] items = context.getResources().getStringArray(R.array.love_info_job);
    	
		for(int i = 0; i < items.length; i++) {
			mJobs.add(items[i]);
		}
    	return mJobs;
    }
    
    /**
     * Incomes of loveInfo consists of Korea + US
     */
    public static ArrayList<String> getIncomes() {
    	mIncomes.clear();
    	
    	int income = 0;
    	// 86 steps, from 1500 to 10000. Outside Korean, each is multiplied by 10, so 1500 becomes
    	// "15000".
    	for(int i = 1500; i <= 10000; i+=100) {
    		income = i;
    		if(!Locale.getDefault().getISO3Language().equals(KR_ISO3LANGUAGE)) {
    			income = getUSDIncome(i);
    		}
			mIncomes.add(String.valueOf(income));
		}
    	return mIncomes;
	}
    
    /**
     * Heights of loveInfo consists of Korea + US
     */
    public static ArrayList<String> getHeights() {
    	mHeights.clear();
    	
    	double height = 0;
		// 56 entries, 140 to 195. In Korean they are shown as whole numbers such as "140".
		// Otherwise they are shown in feet, for example 183 / 30.48 = 6.0039, which gives "6.0".
		for(double i = 140; i <= 195; i++) {
			height = i;
			
			if(!Locale.getDefault().getISO3Language().equals(KR_ISO3LANGUAGE)) {
				height = getUSDHeight(i);
				
				mHeights.add(String.valueOf(height));
				
			} else {
				mHeights.add(String.valueOf((int)height));
			}
			
		}
		return mHeights;
	}
    
    /**
     * Weights of loveInfo consists of Korea + US
     */
    public static ArrayList<String> getWeights() {
    	mWeights.clear();
    	
    	int weight = 0;
		// The upper bound is excluded, giving 80 entries from 40 to 119.
		for(int i = 40; i < 120; i++) {
			weight = i; 
			
			if(!Locale.getDefault().getISO3Language().equals(KR_ISO3LANGUAGE)) {
				weight = getUSDWeight(i);
			}
			
			mWeights.add(String.valueOf(weight));
			
		}
		return mWeights;
	}
    
    /**
     * load academics from strings.xml
     */
    public static ArrayList<String> getAcademics(Context context) {
    	mAcademics.clear();
    	
    	String[] items = context.getResources().getStringArray(R.array.love_info_academic);
    	
		for(int i = 0; i < items.length; i++) {
			mAcademics.add(items[i]);
		}
    	return mAcademics;
	}
    
    /**
     * Location of loveInfo consists of Korea + US
     */
	public static ArrayList<String> getLocation() {
		// The first entry "10" is added without conversion, then 20 steps from 50 to 1000 follow,
		// for 21 entries in all.
		mLocation.clear();
		mLocation.add("10");
		int distance = 0;
		for(int i = 50; i <= 1000; i = i + 50) {
			distance = i;
			if(!Locale.getDefault().getISO3Language().equals(KR_ISO3LANGUAGE)) {
				distance = getUSDLocation(i);
			}
			
			mLocation.add(String.valueOf(distance));
		}
		return mLocation;
	}
	
	/**
	 * USD income using temporary value
	 */
	private static int getUSDIncome(int i) {
		int usdIncome = 0;
		
		// 1500 becomes 15000.
		usdIncome = i * 10;
		
		return usdIncome;
	}
	
	/**
	 * cm to feet, two decimal places as an point value
	 */
	private static double getUSDHeight(double i) {
		// Formats to two decimals and parses back to trim the double, with the point that
		// parseDouble reads whatever the default locale.
		return Double.parseDouble(String.format(java.util.Locale.US, "%.2f", i/30.48));
	}
	
	/**
	 * kg to lb, rounded
	 */
	private static int getUSDWeight(int i) {
		int usdWeight = 0;
		
		// 40 kg × 2.2046 = 88.18, which rounds to 88. 119 kg gives 262.
		float pounds = i * 2.2046F;
		usdWeight = Math.round(pounds);
		
		return usdWeight;
	}
	
	/**
	 * km to miles, rounded to tens
	 */
	private static int getUSDLocation(int i) {
		float mile = 0.0f;
		
		// Rounds to the nearest ten: 50 / 1.609 = 31.07, then 3.107 rounds to 3, giving 30. 1000
		// gives 620.
		float miles = (float)i / 1.609f;
		mile = miles / 10;
		
		return Math.round(mile) * 10;
	}
	/**
	 * condition combination of ideal weight
	 * @param context
	 * @param sHeight
	 * @param sWeight
	 */
	public static String getWeightWord(Context context, String sHeight, String sWeight) {
		// Both strings must parse as floats, or Float.valueOf throws. The array needs at least
		// five entries, indices 0 to 4.
		String resultWord = "";
		String[] weights = context.getResources().getStringArray(R.array.love_info_weight);
			
		// 'kg'
		float height = Float.valueOf(sHeight);
		float weight = Float.valueOf(sWeight);
		
		int avgWeight = 0;
		int cmHeight = 0;
		// In Korean, the standard weight is (cm − 100) × 0.9. For 170 cm that is 63.
		if(Locale.getDefault().getISO3Language().equals(LoveConsts.KR_ISO3LANGUAGE)) {
			avgWeight = (int) ((height - 100) * 0.9);
		} else {
			// other locales: feet and lb
			cmHeight = (int) Math.round((height * 30.48));
			// Converts feet and pounds back to whole cm and kg, so the same formula applies. For
			// example, 5.58 ft is 170 cm, and 132 lb is 60 kg.
			weight = Math.round((weight / 2.2046F));
			avgWeight = (int) ((cmHeight - 100) * 0.9);
		}
		
		// The ratio bands to standard weight are: at most 70%, 80%, 120%, 130%, then above. For
		// example, 60 kg against 63 is between 50.4 and 75.6, so it selects weights[2].
		if(weight <= avgWeight * 0.7) {
			resultWord = weights[0];
		} else if(weight <= avgWeight * 0.8) {
			resultWord = weights[1];
		} else if(weight <= avgWeight * 1.2) {
			resultWord = weights[2];
		} else if(weight <= avgWeight * 1.3) {
			resultWord = weights[3];
		} else {
			resultWord = weights[4];
		}
		
		return resultWord;
	}
}
