/*
 * Common contract for UI data holders: fill their state and return a holder.
 */
package ru.zennorix.mafiamultiplayer.UserInterface.DataHolders;

public interface IDataHolder 
{
	public void initialize();
	public IDataHolder getDataHolder();
}
