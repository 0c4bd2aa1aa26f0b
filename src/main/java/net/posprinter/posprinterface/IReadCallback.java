package net.posprinter.posprinterface;

import net.posprinter.model.IReceive;

/**
 * Callbacks for a printer query; data arrives as the IReceive base type.
 */
public interface IReadCallback
{

	/**
	 * @param data Data information obtained by querying the printer
	 * */
	void onSuccess(IReceive data);

	/**
	 * @param errorCode error code
	 * @param msg error msg
	 * */
	void onFailure(int errorCode, String msg);
}
