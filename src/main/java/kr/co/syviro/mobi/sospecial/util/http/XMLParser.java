/*
 * Turns server replies wrapped in a SOSPECIAL root element into XMLElement objects, with one
 * static method per reply kind. Each parsing method pulls tokens from a caller-supplied
 * XmlPullParser in a loop and creates a new XMLElement when the SOSPECIAL start tag appears. It
 * then copies the text or attributes of the tags it recognises into that object, and stops at the
 * SOSPECIAL end tag or at the end of the document. The parsing methods all write to and return one
 * static field, so each parse that meets a SOSPECIAL start tag replaces the object the previous
 * parse left there. The parser must be positioned before the root start tag. In some methods, a
 * DESC value held in a CDATA section is picked up through a flag set on the DESC start tag.
 */
package kr.co.syviro.mobi.sospecial.util.http;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Apart from the shared static result field, holds no state; callers use the static methods
 * directly and need no instance.
 */
public class XMLParser {
	/**
	 * Result shared by the parsing methods: reassigned on each SOSPECIAL start tag and returned as
	 * is. If a reply has no SOSPECIAL start tag, the method returns whatever an earlier call left
	 * here, or null if no earlier call created one.
	 */
	private static XMLElement xmlElement = null;

	/**
	 * Reads a reply carrying SEQ, ID, CMD, RESULT, CODE, a CDATA DESC and the ORIGINAL_URL and
	 * THUMBNAIL_URL of a file into a new XMLElement. Each known tag's text is read with nextText,
	 * which leaves the parser on that tag's end tag, so the next loop turn starts after the
	 * element. An element holding child elements makes nextText throw XmlPullParserException.
	 */
	public static XMLElement parseFileRequest(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Set only when the SOSPECIAL end tag or the end of the document is seen; apart from an
		// exception, this is the only way the loop ends.
		boolean exitFlag = false;
		// True after a DESC start tag, so that the next CDATA section is taken as the DESC text.
		boolean desc = false;
		while (!exitFlag){
			// nextToken, unlike next, reports CDATA sections as separate CDSECT events instead of
			// merging them into TEXT, and the CDSECT branch below depends on that. It also reports
			// whitespace, comments and processing instructions, which match no branch and are
			// passed over.
			int iState = parser.nextToken();
			
			if(iState == XmlPullParser.START_TAG){

			    String strName = parser.getName();
			    
			    // Tag names are compared exactly and case-sensitively, and unknown tags are
			    // skipped. SOSPECIAL must open before any field tag, because the setters below act
			    // on the object created here.
			    if (strName.equals("SOSPECIAL")){
			    	xmlElement = new XMLElement();
			    } else if(strName.equals("SEQ")){
			    		xmlElement.setSeq(parser.nextText());
			    } else if(strName.equals("ID")){
			    		xmlElement.setUserid(parser.nextText());
			    } else if(strName.equals("CMD")){
			    		xmlElement.setCmd(parser.nextText());
		    	} else if(strName.equals("RESULT")){
			    		xmlElement.setResult(parser.nextText());
			    } else if(strName.equals("CODE")){
			    		xmlElement.setCode(parser.nextText());
			    } else if(strName.equals("DESC")){
			    		// DESC is not read with nextText here; its value is expected as a CDATA
			    		// section, caught by the CDSECT branch. Plain text inside DESC is dropped,
			    		// since TEXT events match no branch.
			    		desc = true;
		    	} else if(strName.equals("ORIGINAL_URL")){
		    		xmlElement.setOrigImg(parser.nextText());
		    	} else if(strName.equals("THUMBNAIL_URL")){
		    		xmlElement.setThumImg(parser.nextText());
		    	}
				
			} else if(iState == XmlPullParser.CDSECT){
				// Only the first CDATA section after a DESC start tag is stored. The flag is then
				// cleared, so later CDATA sections are not taken as DESC.
				if(desc){
					xmlElement.setDesc(parser.getText());
					desc = false;
				}
			} else if(iState == XmlPullParser.END_TAG){
				// End tags of elements read with nextText are consumed inside that call. The
				// END_TAG events reaching here belong to elements such as DESC or unknown tags,
				// and only the root's end tag stops the loop.
				if(parser.getName().equals("SOSPECIAL")){
					exitFlag = true;
				}
			} else if (iState == XmlPullParser.END_DOCUMENT){
				// Ends the loop when the input runs out before a SOSPECIAL end tag, returning
				// whatever fields were filled so far.
				exitFlag = true;
			}
		}
		// Returns the shared static object itself. It is null if no SOSPECIAL start tag has been
		// seen in this call or in any earlier one.
		return xmlElement;
	}

	/*
		<?xml version='1.0' encoding='utf-8'?>
		<SOSPECIAL>
			<SEQ>0</SEQ>
			<CMD>GETMATCHFRIENDS</CMD>
			<RESULT> OK or ERROR</RESULT>
			<FRIEND USERID='...' ORIGINAL_URL='/userdata/90/20141110/' THUMBNAIL_URL='/userdata/90/201411101110/' SERVISES='GP,KT'/>
			<FRIEND USERID='...' ORIGINAL_URL='/userdata/90/20141110/' THUMBNAIL_URL='/userdata/90/201411101110/' SERVISES='GP,KT'/>
			<CODE>001</CODE>
			<DESC>It was failed to get CERT NO from DB</DESC>
		</SOSPECIAL>
	*/
	public static XMLElement parseAddressbookRequest(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Parses a friend-match reply. Besides SEQ, CMD, RESULT, CODE and a CDATA DESC, each
		// FRIEND element appends one entry to each of three lists on the result, so the nth friend
		// id, profile URL and services string line up by position.
		boolean exitFlag = false;
		boolean desc = false;
		while (!exitFlag){
			int iState = parser.nextToken();
			
			if(iState == XmlPullParser.START_TAG){

			    String strName = parser.getName();
			    
			    if (strName.equals("SOSPECIAL")){
			    	// Replaces the shared result with a new object before any FRIEND entry of this
			    	// reply is added.
			    	xmlElement = new XMLElement();
			    } else if(strName.equals("SEQ")){
			    		xmlElement.setSeq(parser.nextText());
			    } else if(strName.equals("CMD")){
			    		xmlElement.setCmd(parser.nextText());
	    	    } else if(strName.equals("RESULT")){
			    		xmlElement.setResult(parser.nextText());
			    } else if(strName.equals("CODE")){
			    		xmlElement.setCode(parser.nextText());
			    } else if(strName.equals("FRIEND")){		    											
		    		// Attributes are read by position, not by name, so the server must send them
		    		// in the order USERID, ORIGINAL_URL, THUMBNAIL_URL, SERVISES. A FRIEND tag
		    		// with fewer than four attributes makes getAttributeValue throw
		    		// IndexOutOfBoundsException, and reordered attributes land in the wrong lists.
		    		String userid  = parser.getAttributeValue(0);
		    		String origImage = parser.getAttributeValue(1);
		    		String thumImage = parser.getAttributeValue(2);
		    		String services = parser.getAttributeValue(3);
		    		
		    		xmlElement.addFriendids(userid);
		    		// The profile URL is stored as thumbnail first, then original, joined by a
		    		// comma: ORIGINAL_URL='/o/' and THUMBNAIL_URL='/t/' give "/t/,/o/". Code
		    		// reading this list has to split it with that order in mind.
		    		xmlElement.addProfileUrl(thumImage + "," + origImage);
		    		// SERVISES is kept as the raw comma-separated text, for example "GP,KT",
		    		// without being split.
		    		xmlElement.addServices(services); 
		    	} else if(strName.equals("DESC")){
			    		desc = true;
			    }
			} else if(iState == XmlPullParser.CDSECT){
				if(desc){
					xmlElement.setDesc(parser.getText());
					desc = false;
				}
			} else if(iState == XmlPullParser.END_TAG){
				// FRIEND is an empty-element tag, and the parser still reports an END_TAG for it.
				// That event arrives here and is ignored, because only SOSPECIAL ends the loop.
				if(parser.getName().equals("SOSPECIAL")){
					exitFlag = true;
				}
			} else if (iState == XmlPullParser.END_DOCUMENT){
				exitFlag = true;
			}
		}
		return xmlElement;
	}	
	
	
	
	// 로그인 결과
	/*
		<?xml version='1.0' encoding='utf-8'?>
		<SOSPECIAL>
			<SEQ> 51 </SEQ>
			<CMD>LOGIN</CMD>
			<RESULT> ERROR or OK</RESULT>
			<CODE>0xxx</CODE>
			<DESC><![CDATA[It was failed to get CERT NO from DB]]></DESC>
		</SOSPECIAL>
	*/
	public static void parseLoginRequest(XmlPullParser parser) throws XmlPullParserException, IOException {

	}	
	
	/*
		<?xml version='1.0' encoding='utf-8'?>
		<SOSPECIAL>
			<SEQ> 51 </SEQ>
			<CMD>INTRY</CMD>
			<ID>...</ID>
			<TYPE> 2 </TYPE>
			<ITEM>...</ITEM>
			<CERT_KEY>1234567890</CERT_KEY>
		</SOSPECIAL>
	*/
	
	public static XMLElement parseRegistrationRequest(XmlPullParser parser) throws XmlPullParserException, IOException {

		// Parses a registration reply, reading SEQ, ID, CMD, TYPE, RESULT, CODE and ITEM as text
		// and DESC from its CDATA section. Any other tag in the reply matches no branch and is
		// skipped.
		boolean exitFlag = false;
		boolean desc = false;
		while (!exitFlag){
			int iState = parser.nextToken();
			
			if(iState == XmlPullParser.START_TAG){

			    String strName = parser.getName();
			    
			    if (strName.equals("SOSPECIAL")){
			    	xmlElement = new XMLElement();
			    } else if(strName.equals("SEQ")){
			    		xmlElement.setSeq(parser.nextText());
			    } else if(strName.equals("ID")){
			    		xmlElement.setUserid(parser.nextText());
			    } else if(strName.equals("CMD")){
			    		xmlElement.setCmd(parser.nextText());
	    	    } else if(strName.equals("TYPE")){
			    		// TYPE is stored as its raw text; the sample's " 2 " keeps its surrounding
			    		// spaces, because nextText does not trim.
			    		xmlElement.setType(parser.nextText());
			    } else if(strName.equals("RESULT")){
			    		xmlElement.setResult(parser.nextText());
			    } else if(strName.equals("CODE")){
			    		xmlElement.setCode(parser.nextText());
			    } else if(strName.equals("ITEM")){
			    		xmlElement.setItem(parser.nextText());
			    } else if(strName.equals("DESC")){
			    		desc = true;
			    }
			} else if(iState == XmlPullParser.CDSECT){
				if(desc){
					xmlElement.setDesc(parser.getText());
					desc = false;
				}
			} else if(iState == XmlPullParser.END_TAG){
				if(parser.getName().equals("SOSPECIAL")){
					exitFlag = true;
				}
			} else if (iState == XmlPullParser.END_DOCUMENT){
				exitFlag = true;
			}
		}
		return xmlElement;
	}	
	
	/*
		<?xml version='1.0' encoding='utf-8'?>
		<SOSPECIAL>
			<SEQ> 51 </SEQ>
			<CMD>CHECKAPPINFO</CMD>
			<ID>...</ID>
			<APP_TYPE> GP </APP_TYPE>
			<OS_TYPE> or aNDROID/WM</OS_TYPE>
			<CURRENT_VERSION>1.0.0</CURRENT_VERSION>
			<LAST_VERSION>2.0.0</LAST_VERSION>
			<RESULT> ERROR</RESULT>
			<CODE>0xxx</CODE>
			<DESC><![CDATA[It was failed to get CERT NO from DB]]></DESC>
		</SOSPECIAL>
	*/
	public static XMLElement parseRecentVersionRequest(XmlPullParser parser) throws XmlPullParserException, IOException {

		// Parses an app-info reply. Along with SEQ, ID, CMD, RESULT and CODE, it copies the app
		// type, OS type, current version and latest version as raw strings from their tags.
		boolean exitFlag = false;
		boolean desc = false;
		while (!exitFlag){
			int iState = parser.nextToken();
			
			if(iState == XmlPullParser.START_TAG){

			    String strName = parser.getName();
			    
			    if (strName.equals("SOSPECIAL")){
			    	xmlElement = new XMLElement();
			    } else if(strName.equals("SEQ")){
			    		xmlElement.setSeq(parser.nextText());
			    } else if(strName.equals("ID")){
			    		xmlElement.setUserid(parser.nextText());
			    } else if(strName.equals("CMD")){
			    		xmlElement.setCmd(parser.nextText());
	    	    } else if(strName.equals("RESULT")){
			    		xmlElement.setResult(parser.nextText());
			    } else if(strName.equals("CODE")){
			    		xmlElement.setCode(parser.nextText());
			    } else if(strName.equals("APP_TYPE")){
		    		xmlElement.setAppType(parser.nextText());
			    } else if(strName.equals("OS_TYPE")){
			    		xmlElement.setOsType(parser.nextText());
			    } else if(strName.equals("CURRENT_VERSION")){
		    		// Versions are kept as strings such as "1.0.0" and "2.0.0"; this method does
		    		// no comparison between them.
		    		xmlElement.setCurVersion(parser.nextText());
			    } else if(strName.equals("LAST_VERSION")){
			    		xmlElement.setLastVersion(parser.nextText());
			    }
			} else if(iState == XmlPullParser.CDSECT){
				if(desc){
					xmlElement.setDesc(parser.getText());
					desc = false;
				}
			} else if(iState == XmlPullParser.END_TAG){
				if(parser.getName().equals("SOSPECIAL")){
					exitFlag = true;
				}
			} else if (iState == XmlPullParser.END_DOCUMENT){
				exitFlag = true;
			}
		}
		return xmlElement;
	}	
	
	/**
	 * Reads the same tag set as the app-info parser: SEQ, ID, CMD, RESULT, CODE, APP_TYPE,
	 * OS_TYPE, CURRENT_VERSION and LAST_VERSION, each through its matching setter. Any other tag
	 * in the reply is passed over.
	 */
	public static XMLElement parseBlockedFriendsRequest(XmlPullParser parser) throws XmlPullParserException, IOException {

		boolean exitFlag = false;
		boolean desc = false;
		while (!exitFlag){
			int iState = parser.nextToken();
			
			if(iState == XmlPullParser.START_TAG){

			    String strName = parser.getName();
			    
			    if (strName.equals("SOSPECIAL")){
			    	xmlElement = new XMLElement();
			    } else if(strName.equals("SEQ")){
			    		xmlElement.setSeq(parser.nextText());
			    } else if(strName.equals("ID")){
			    		xmlElement.setUserid(parser.nextText());
			    } else if(strName.equals("CMD")){
			    		xmlElement.setCmd(parser.nextText());
	    	    } else if(strName.equals("RESULT")){
			    		xmlElement.setResult(parser.nextText());
			    } else if(strName.equals("CODE")){
			    		xmlElement.setCode(parser.nextText());
			    } else if(strName.equals("APP_TYPE")){
		    		xmlElement.setAppType(parser.nextText());
			    } else if(strName.equals("OS_TYPE")){
			    		xmlElement.setOsType(parser.nextText());
			    } else if(strName.equals("CURRENT_VERSION")){
		    		xmlElement.setCurVersion(parser.nextText());
			    } else if(strName.equals("LAST_VERSION")){
			    		xmlElement.setLastVersion(parser.nextText());
			    }
			} else if(iState == XmlPullParser.CDSECT){
				if(desc){
					xmlElement.setDesc(parser.getText());
					desc = false;
				}
			} else if(iState == XmlPullParser.END_TAG){
				if(parser.getName().equals("SOSPECIAL")){
					exitFlag = true;
				}
			} else if (iState == XmlPullParser.END_DOCUMENT){
				exitFlag = true;
			}
		}
		return xmlElement;
	}	
	
	
	/**
	 * Parses a password reply, copying the SEQ, ID, CMD, TYPE, RESULT and PASSWORD text into the
	 * result; tags other than these are skipped.
	 */
	public static XMLElement parseProcPasswordRequest(XmlPullParser parser) throws XmlPullParserException, IOException {
		boolean exitFlag = false;	
		boolean desc = false;
		while (!exitFlag){
			int iState = parser.nextToken();
			
			if(iState == XmlPullParser.START_TAG){
			    String strName = parser.getName();
			    
			    if (strName.equals("SOSPECIAL")){
			    	xmlElement = new XMLElement();
			    } else if(strName.equals("SEQ")){
			    	xmlElement.setSeq(parser.nextText());
			    } else if(strName.equals("ID")){
			    	xmlElement.setUserid(parser.nextText());
			    } else if(strName.equals("CMD")){
			    	xmlElement.setCmd(parser.nextText());
	    	    } else if(strName.equals("TYPE")){
			    	xmlElement.setType(parser.nextText());
			    } else if(strName.equals("RESULT")){
			    	xmlElement.setResult(parser.nextText());
			    } else if(strName.equals("PASSWORD")){
			    	// The password text is stored exactly as sent, surrounding whitespace
			    	// included.
			    	xmlElement.setPassword(parser.nextText());
			    }
			} else if(iState == XmlPullParser.CDSECT){
				if(desc){
					xmlElement.setDesc(parser.getText());
					desc = false;
				}
			} else if(iState == XmlPullParser.END_TAG){
				if(parser.getName().equals("SOSPECIAL")){
					exitFlag = true;
				}
			} else if (iState == XmlPullParser.END_DOCUMENT){
				exitFlag = true;
			}
		}
		return xmlElement;
	}	

	
	/**
	 * Parses a deactivation reply down to SEQ, ID, CMD and RESULT; every other tag is skipped.
	 */
	public static XMLElement parseProcDeactiveRequest(XmlPullParser parser) throws XmlPullParserException, IOException {

		boolean exitFlag = false;
		boolean desc = false;
		while (!exitFlag){
			int iState = parser.nextToken();
			
			if(iState == XmlPullParser.START_TAG){

			    String strName = parser.getName();
			    
			    if (strName.equals("SOSPECIAL")){
			    	xmlElement = new XMLElement();
			    } else if(strName.equals("SEQ")){
			    	xmlElement.setSeq(parser.nextText());
			    } else if(strName.equals("ID")){
			    	xmlElement.setUserid(parser.nextText());
			    } else if(strName.equals("CMD")){
			    	xmlElement.setCmd(parser.nextText());
			    } else if(strName.equals("RESULT")){
			    	xmlElement.setResult(parser.nextText());
			    }
			} else if(iState == XmlPullParser.CDSECT){
				if(desc){
					xmlElement.setDesc(parser.getText());
					desc = false;
				}
			} else if(iState == XmlPullParser.END_TAG){
				if(parser.getName().equals("SOSPECIAL")){
					exitFlag = true;
				}
			} else if (iState == XmlPullParser.END_DOCUMENT){
				exitFlag = true;
			}
		}
		return xmlElement;
	}	
	
	
	/**
	 * Parses a duplicate-number reply: SEQ, ID, CMD, RESULT and DUP_ID, whose text goes to
	 * setDuplicatedId.
	 */
	public static XMLElement parseProcMobileNoDupRequest(XmlPullParser parser) throws XmlPullParserException, IOException {

		boolean exitFlag = false;
		boolean desc = false;
		while (!exitFlag){
			int iState = parser.nextToken();
			
			if(iState == XmlPullParser.START_TAG){

			    String strName = parser.getName();
			    
			    if (strName.equals("SOSPECIAL")){
			    	xmlElement = new XMLElement();
			    } else if(strName.equals("SEQ")){
			    	xmlElement.setSeq(parser.nextText());
			    } else if(strName.equals("ID")){
			    	xmlElement.setUserid(parser.nextText());
			    } else if(strName.equals("CMD")){
			    	xmlElement.setCmd(parser.nextText());
			    } else if(strName.equals("RESULT")){
			    	xmlElement.setResult(parser.nextText());
			    } else if(strName.equals("DUP_ID")){
			    	// If the reply has no DUP_ID tag, this setter is never called and the field
			    	// keeps whatever a newly built XMLElement holds.
			    	xmlElement.setDuplicatedId(parser.nextText());
			    }
			} else if(iState == XmlPullParser.CDSECT){
				if(desc){
					xmlElement.setDesc(parser.getText());
					desc = false;
				}
			} else if(iState == XmlPullParser.END_TAG){
				if(parser.getName().equals("SOSPECIAL")){
					exitFlag = true;
				}
			} else if (iState == XmlPullParser.END_DOCUMENT){
				exitFlag = true;
			}
		}
		return xmlElement;
	}		
	
	/**
	 * Parses the reply to an image upload, storing SEQ, ID, CMD, RESULT, CODE and the original and
	 * thumbnail URLs.
	 */
	public static XMLElement parseUploadProfileImageRequest(XmlPullParser parser) throws XmlPullParserException, IOException {
		boolean exitFlag = false;
		boolean desc = false;
		while (!exitFlag){
			int iState = parser.nextToken();
			
			if(iState == XmlPullParser.START_TAG){

			    String strName = parser.getName();
			    
			    if (strName.equals("SOSPECIAL")){
			    	xmlElement = new XMLElement();
			    } else if(strName.equals("SEQ")){
			    	xmlElement.setSeq(parser.nextText());
			    } else if(strName.equals("ID")){
			    	xmlElement.setUserid(parser.nextText());
			    } else if(strName.equals("CMD")){
			    	xmlElement.setCmd(parser.nextText());
	    	    } else if(strName.equals("RESULT")){
	    	    	xmlElement.setResult(parser.nextText());
			    } else if(strName.equals("CODE")){
			    	xmlElement.setCode(parser.nextText());
			    } else if(strName.equals("DESC")){
			    	// DESC is read whole with nextText and printed to standard output rather than
			    	// stored. Because nextText moves the parser to the DESC end tag, any CDATA
			    	// inside DESC is consumed here and never reaches the CDSECT branch.
			    	String str = parser.nextText();
			    	System.out.println(str);
			    } else if(strName.equals("ORIGINAL_URL")){
			    	xmlElement.setOrigImg(parser.nextText());
			    } else if(strName.equals("THUMBNAIL_URL")){
			    	xmlElement.setThumImg(parser.nextText());
			    }
			} else if(iState == XmlPullParser.CDSECT){
				if(desc){
					xmlElement.setDesc(parser.getText());
					desc = false;
				}
			} else if(iState == XmlPullParser.END_TAG){
				if(parser.getName().equals("SOSPECIAL")){
					exitFlag = true;
				}
			} else if (iState == XmlPullParser.END_DOCUMENT){
				exitFlag = true;
			}
		}
		return xmlElement;
	}	
	
	/**
	 * Handles tags the same way as the upload reply: the URLs go to the original and thumbnail
	 * setters, and DESC text is printed rather than kept.
	 */
	public static XMLElement parseGetProfileImageRequest(XmlPullParser parser) throws XmlPullParserException, IOException {
		boolean exitFlag = false;
		boolean desc = false;
		while (!exitFlag){
			int iState = parser.nextToken();
			
			if(iState == XmlPullParser.START_TAG){

			    String strName = parser.getName();
			    
			    if (strName.equals("SOSPECIAL")){
			    	xmlElement = new XMLElement();
			    } else if(strName.equals("SEQ")){
			    		xmlElement.setSeq(parser.nextText());
			    } else if(strName.equals("ID")){
			    		xmlElement.setUserid(parser.nextText());
			    } else if(strName.equals("CMD")){
			    		xmlElement.setCmd(parser.nextText());
	    	    } else if(strName.equals("RESULT")){
	    	    		xmlElement.setResult(parser.nextText());
			    } else if(strName.equals("CODE")){
			    		xmlElement.setCode(parser.nextText());
			    } else if(strName.equals("DESC")){
			    		String str = parser.nextText();
			    		System.out.println(str);
		    	} else if(strName.equals("ORIGINAL_URL")){
		    		// Here ORIGINAL_URL and THUMBNAIL_URL are separate text elements, unlike the
		    		// FRIEND attributes of the match reply.
		    		xmlElement.setOrigImg(parser.nextText());
		    	} else if(strName.equals("THUMBNAIL_URL")){
		    		xmlElement.setThumImg(parser.nextText());
		    	}
			} else if(iState == XmlPullParser.CDSECT){
				if(desc){
					xmlElement.setDesc(parser.getText());
					desc = false;
				}
			} else if(iState == XmlPullParser.END_TAG){
				if(parser.getName().equals("SOSPECIAL")){
					exitFlag = true;
				}
			} else if (iState == XmlPullParser.END_DOCUMENT){
				exitFlag = true;
			}
		}
		return xmlElement;
	}	
	
	/**
	 * Parses an auth-key confirmation reply, keeping only SEQ, ID, CMD and RESULT.
	 */
	public static XMLElement parseConfirmAuthKeyRequest(XmlPullParser parser) throws XmlPullParserException, IOException {
		boolean exitFlag = false;
		boolean desc = false;
		while (!exitFlag){
			int iState = parser.nextToken();
			
			if(iState == XmlPullParser.START_TAG){

			    String strName = parser.getName();
			    
			    if (strName.equals("SOSPECIAL")){
			    	xmlElement = new XMLElement();
			    } else if(strName.equals("SEQ")){
			    		xmlElement.setSeq(parser.nextText());
			    } else if(strName.equals("ID")){
			    		xmlElement.setUserid(parser.nextText());
			    } else if(strName.equals("CMD")){
			    		xmlElement.setCmd(parser.nextText());
	    	    } else if(strName.equals("RESULT")){
	    	    		xmlElement.setResult(parser.nextText());
			    }
			} else if(iState == XmlPullParser.CDSECT){
				if(desc){
					xmlElement.setDesc(parser.getText());
					desc = false;
				}
			} else if(iState == XmlPullParser.END_TAG){
				if(parser.getName().equals("SOSPECIAL")){
					exitFlag = true;
				}
			} else if (iState == XmlPullParser.END_DOCUMENT){
				exitFlag = true;
			}
		}
		return xmlElement;
	}	
	
	
	/**
	 * Parses a friend list in which each FRIEND tag carries an id as its first attribute and a
	 * profile URL as its second. Both are appended to the same lists the match reply fills, so
	 * entries pair up by index.
	 */
	public static XMLElement parseFriendsInAddressbookRequest(XmlPullParser parser) throws XmlPullParserException, IOException {
		boolean exitFlag = false;
		boolean desc = false;
		while (!exitFlag){
			int iState = parser.nextToken();
			
			if(iState == XmlPullParser.START_TAG){

			    String strName = parser.getName();
			    
			    if (strName.equals("SOSPECIAL")){
			    	xmlElement = new XMLElement();
			    } else if(strName.equals("SEQ")){
			    		xmlElement.setSeq(parser.nextText());
			    } else if(strName.equals("ID")){
			    		xmlElement.setUserid(parser.nextText());
			    } else if(strName.equals("CMD")){
			    		xmlElement.setCmd(parser.nextText());
	    	    } else if(strName.equals("RESULT")){
	    	    		xmlElement.setResult(parser.nextText());
	    	    } else if(strName.equals("FRIEND")){
	    	    		// Attributes are again read by position: attribute 0 is taken as the id
	    	    		// and attribute 1 as the URL, whatever their names. A FRIEND with fewer
	    	    		// than two attributes throws IndexOutOfBoundsException. Unlike the match
	    	    		// reply, the URL is stored as sent, with no thumbnail-and-original join.
	    	    		String id = parser.getAttributeValue(0);
	    	    		String url = parser.getAttributeValue(1);
	    	    		xmlElement.addFriendids(id);
	    	    		xmlElement.addProfileUrl(url);
			    }
			} else if(iState == XmlPullParser.CDSECT){
				if(desc){
					xmlElement.setDesc(parser.getText());
					desc = false;
				}
			} else if(iState == XmlPullParser.END_TAG){
				if(parser.getName().equals("SOSPECIAL")){
					exitFlag = true;
				}
			} else if (iState == XmlPullParser.END_DOCUMENT){
				exitFlag = true;
			}
		}
		return xmlElement;
	}	
	
	/*
		<?xml version='1.0' encoding='utf-8'?>
		<SOSPECIAL>
			<SEQ> 51 </SEQ>
			<CMD>FINDFRIEND</CMD>
			<RESULT>OK or ERROR</RESULT>
			<ALLOW_SEARCH>Y</ALLOW_SEARCH>
			<REGISTED_SERVICES>GP,KT</REGISTED_SERVICES>
			<PROFILE_IMAGE_PATH></PROFILE_IMAGE_PATH>
			<PROFILE_THUMBNAIL_PATH></PROFILE_THUMBNAIL_PATH>
		</SOSPECIAL>
	*/
	public static XMLElement parseFindFriendRequest(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Parses a find-friend reply into a search permission, the registered services and the two
		// profile image paths, alongside SEQ, ID, CMD and RESULT.
		boolean exitFlag = false;
		boolean desc = false;
		while (!exitFlag){
			int iState = parser.nextToken();
			
			if(iState == XmlPullParser.START_TAG){

			    String strName = parser.getName();
			    
			    if (strName.equals("SOSPECIAL")){
			    	xmlElement = new XMLElement();
			    } else if(strName.equals("SEQ")){
			    		xmlElement.setSeq(parser.nextText());
			    } else if(strName.equals("ID")){
			    		xmlElement.setUserid(parser.nextText());
			    } else if(strName.equals("CMD")){
			    		xmlElement.setCmd(parser.nextText());
	    	    } else if(strName.equals("RESULT")){
	    	    		xmlElement.setResult(parser.nextText());
	    	    } else if(strName.equals("ALLOW_SEARCH")){
	    	    		// Only the exact text "Y" gives true. "N", an empty element, or " Y " with
	    	    		// spaces all give false, because the text is not trimmed.
	    	    		xmlElement.setAllowSearch(parser.nextText().equals("Y"));
	    	    } else if(strName.equals("REGISTED_SERVICES")){
	    	    		xmlElement.setService(parser.nextText());
	    	    } else if(strName.equals("PROFILE_IMAGE_PATH")){
	    	    		// PROFILE_IMAGE_PATH and PROFILE_THUMBNAIL_PATH reuse the original and
	    	    		// thumbnail setters, so they are read back the same way as the URL tags of
	    	    		// the image replies. An empty element stores an empty string.
	    	    		xmlElement.setOrigImg(parser.nextText());
	    	    } else if(strName.equals("PROFILE_THUMBNAIL_PATH")){
	    	    		xmlElement.setThumImg(parser.nextText());
			    }
			} else if(iState == XmlPullParser.CDSECT){
				if(desc){
					xmlElement.setDesc(parser.getText());
					desc = false;
				}
			} else if(iState == XmlPullParser.END_TAG){
				if(parser.getName().equals("SOSPECIAL")){
					exitFlag = true;
				}
			} else if (iState == XmlPullParser.END_DOCUMENT){
				exitFlag = true;
			}
		}
		return xmlElement;
	}	
	
	/*
		<?xml version='1.0' encoding='utf-8'?>
		<SOSPECIAL>
			<SEQ> 51 </SEQ>
			<CMD>ADDFRIEND</CMD>
			<RESULT> OK or ERROR</RESULT>
			<CODE>0xxx</CODE>
			<DESC><![CDATA[It was failed to get CERT NO from DB]]></DESC>
			<FRIEND_ID>Y/N</FRIEND_ID>
		</SOSPECIAL>
	*/
	public static XMLElement parseAddFriendRequest(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Parses an add-friend reply: SEQ, ID, CMD, RESULT, CODE, a DESC given as CDATA, and
		// FRIEND_ID.
		boolean exitFlag = false;
		boolean desc = false;
		while (!exitFlag){
			int iState = parser.nextToken();
			
			if(iState == XmlPullParser.START_TAG){

			    String strName = parser.getName();
			    
			    if (strName.equals("SOSPECIAL")){
			    	xmlElement = new XMLElement();
			    } else if(strName.equals("SEQ")){
			    		xmlElement.setSeq(parser.nextText());
			    } else if(strName.equals("ID")){
			    		xmlElement.setUserid(parser.nextText());
			    } else if(strName.equals("CMD")){
			    		xmlElement.setCmd(parser.nextText());
	    	    } else if(strName.equals("RESULT")){
	    	    		xmlElement.setResult(parser.nextText());
			    } else if(strName.equals("CODE")){
			    		xmlElement.setCode(parser.nextText());
			    } else if(strName.equals("DESC")){
		    			// As in the file reply, the DESC text is expected in a CDATA section and
		    			// is picked up by the CDSECT branch once this flag is set.
		    			desc = true;
	    	    } else if(strName.equals("FRIEND_ID")){
	    	    		// FRIEND_ID's Y/N text is stored through the allow-search setter, true
	    	    		// only for an exact "Y". The find-friend and search-agreement parsers set
	    	    		// the same flag.
	    	    		xmlElement.setAllowSearch(parser.nextText().equals("Y"));
			    }
			} else if(iState == XmlPullParser.CDSECT){
				if(desc){
					xmlElement.setDesc(parser.getText());
					desc = false;
				}
			} else if(iState == XmlPullParser.END_TAG){
				if(parser.getName().equals("SOSPECIAL")){
					exitFlag = true;
				}
			} else if (iState == XmlPullParser.END_DOCUMENT){
				exitFlag = true;
			}
		}
		return xmlElement;
	}			
	
	/*
		<?xml version='1.0' encoding='utf-8'?>
		<SOSPECIAL>
			<SEQ> 51 </SEQ>
			<CMD>UPDATEPROFILEMESSAGE</CMD>
			<RESULT> OK or ERROR
			<CODE>0xxx</CODE>
			<DESC><![CDATA[It was failed to get CERT NO from DB]]></DESC>
			<OLD_PROFILE_MESSAGE> 예전 프로파일명 </OLD_PROFILE_MESSAGE>
			<NEW_PROFILE_MESSAGE> 신규 프로파일명 </NEW_PROFILE_MESSAGE>
		</SOSPECIAL>
	*/
	public static XMLElement parseUploadProfileMessageRequest(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Parses a profile-message update reply, storing the old and new messages next to SEQ, ID,
		// CMD and RESULT.
		boolean exitFlag = false;
		boolean desc = false;
		while (!exitFlag){
			int iState = parser.nextToken();
			
			if(iState == XmlPullParser.START_TAG){

			    String strName = parser.getName();
			    
			    if (strName.equals("SOSPECIAL")){
			    	xmlElement = new XMLElement();
			    } else if(strName.equals("SEQ")){
			    		xmlElement.setSeq(parser.nextText());
			    } else if(strName.equals("ID")){
			    		xmlElement.setUserid(parser.nextText());
			    } else if(strName.equals("CMD")){
			    		xmlElement.setCmd(parser.nextText());
	    	    } else if(strName.equals("RESULT")){
	    	    		xmlElement.setResult(parser.nextText());
	    	    } else if(strName.equals("OLD_PROFILE_MESSAGE")){
	    	    		// Message text is kept untrimmed, so the sample's leading and trailing
	    	    		// spaces stay in the stored value. A message element that contains child
	    	    		// elements makes nextText throw XmlPullParserException.
	    	    		xmlElement.setOldProfileMessage(parser.nextText());
	    	    } else if(strName.equals("NEW_PROFILE_MESSAGE")){
	    	    		xmlElement.setNewProfileMessage(parser.nextText());
			    }
			} else if(iState == XmlPullParser.CDSECT){
				if(desc){
					xmlElement.setDesc(parser.getText());
					desc = false;
				}
			} else if(iState == XmlPullParser.END_TAG){
				if(parser.getName().equals("SOSPECIAL")){
					exitFlag = true;
				}
			} else if (iState == XmlPullParser.END_DOCUMENT){
				exitFlag = true;
			}
		}
		return xmlElement;
	}	
	
	/*
		<?xml version='1.0' encoding='utf-8'?>
		<SOSPECIAL>
			<SEQ> 51 </SEQ>
			<CMD>SETIDSEARCH</CMD>
			<RESULT> OK or ERROR</RESULT>
			<ALLOW_SEARCH>Y</ALLOW_SEARCH>
		</SOSPECIAL>
	*/
	public static XMLElement parseSearchIDAgreementRequest(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Parses the reply to a change of search permission, reading SEQ, ID, CMD, RESULT and
		// ALLOW_SEARCH.
		boolean exitFlag = false;
		boolean desc = false;
		while (!exitFlag){
			int iState = parser.nextToken();
			
			if(iState == XmlPullParser.START_TAG){

			    String strName = parser.getName();
			    
			    if (strName.equals("SOSPECIAL")){
			    	xmlElement = new XMLElement();
			    } else if(strName.equals("SEQ")){
			    	xmlElement.setSeq(parser.nextText());
			    } else if(strName.equals("ID")){
			    	xmlElement.setUserid(parser.nextText());
			    } else if(strName.equals("CMD")){
			    	xmlElement.setCmd(parser.nextText());
	    	    } else if(strName.equals("RESULT")){
	    	    	xmlElement.setResult(parser.nextText());
	    	    } else if(strName.equals("ALLOW_SEARCH")){
	    	    	// Stores true only for an exact "Y", the same rule the find-friend parser
	    	    	// applies.
	    	    	xmlElement.setAllowSearch(parser.nextText().equals("Y"));
			    }
			} else if(iState == XmlPullParser.CDSECT){
				if(desc){
					xmlElement.setDesc(parser.getText());
					desc = false;
				}
			} else if(iState == XmlPullParser.END_TAG){
				if(parser.getName().equals("SOSPECIAL")){
					exitFlag = true;
				}
			} else if (iState == XmlPullParser.END_DOCUMENT){
				exitFlag = true;
			}
		}
		return xmlElement;
	}			

}
