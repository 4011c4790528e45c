// Stand-in for the Flurry wallet's amount of one currency.
package com.flurry.android;

public class FlurryWalletInfo
{
	private final String currency;
	private final float amount;

	public FlurryWalletInfo( String currency, float amount ) { this.currency = currency; this.amount = amount; }
	public String getCurrencyKey() { return currency; }
	public float getCurrencyAmount() { return amount; }
}
