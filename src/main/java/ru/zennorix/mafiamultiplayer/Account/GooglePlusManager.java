/*
 * Empty class with no fields or methods.
 */
package ru.zennorix.mafiamultiplayer.Account;

public class GooglePlusManager {
}
