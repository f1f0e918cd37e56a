package ru.zennorix.mafiamultiplayer.Debug;

/**
 * Управляет отладочным режимом.
 */
 
public class DebugController {
	
	/**
	 * По умолчанию false.
	 */
	public static final boolean IS_DEBUG_MODE_ACTIVATED = false;
	
}
