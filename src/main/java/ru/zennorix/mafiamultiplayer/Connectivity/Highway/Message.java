/*
 * Declares an empty public class that holds no fields and no methods.
 */
package ru.zennorix.mafiamultiplayer.Connectivity.Highway;

public class Message {
}
