/*
 * Pairs a billing or helper response code with a message that has getResponseDesc's text appended.
 * Success means exactly code 0, so each helper error and each nonzero Play code is a failure.
 */
package org.pg.ext.gp;

/**
 * 一次应用内购买操作的结果：返回码和说明
 */
public class IabResult
{
	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
	}

	public int getResponse()
	{
		return mResponse;
	}

	public boolean isSuccess()
	{
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + mMessage;
	}
}
