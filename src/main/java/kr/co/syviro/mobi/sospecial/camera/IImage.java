package kr.co.syviro.mobi.sospecial.camera;

/**
 * One image of an IImageList.
 */
public interface IImage {
}
