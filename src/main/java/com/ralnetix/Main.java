/*
 * Shared state and an outgoing channel for the game's Unity scripts. The scripts register each
 * promoted app's package and title, other code checks a package and looks up its title, and
 * UnitySendMessage delivers text to OnAppMessage on the scene object Main.
 */
package com.ralnetix;

import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The plugin's entry for the game's Unity scripts: the apps the game promotes, and messages back to the game. */
public class Main {
	/** The game object and method in the Unity scene that take the plugin's messages. */
	public static final String GAME_OBJECT = "Main";
	public static final String METHOD = "OnAppMessage";

	/**
	 * ConcurrentHashMap accepts no null key or value: a null package or title makes addPackage
	 * throw NullPointerException, and a null package makes the lookups throw too.
	 */
	private static final Map<String, String> packageTitles = new ConcurrentHashMap<String, String>();

	/** Called by the Unity scripts for each app that the game shows. */
	public static void addPackage(String packageName, String title) {
		// Adding the same package again replaces its title.
		packageTitles.put(packageName, title);
	}

	public static boolean containPackage(String packageName) {
		return packageTitles.containsKey(packageName);
	}

	public static String getPackageTitle(String packageName) {
		// Gives null for a package that was never added.
		return packageTitles.get(packageName);
	}

	public static void UnitySendMessage(String message) {
		UnityPlayer.UnitySendMessage(GAME_OBJECT, METHOD, message);
	}
}
