/*
 * Declares a pending result of type T that can be fetched, awaited or cancelled on request.
 */
package kr.co.syviro.mobi.sospecial.camera;

import java.util.concurrent.ExecutionException;

public interface Cancelable<T> {

	public T get() throws InterruptedException, ExecutionException;

	public void await() throws InterruptedException;

	public boolean requestCancel();
}
