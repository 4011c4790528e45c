/*
 * Mean of the last five values from a zero-filled ring; a first average(5) returns 1.
 */
package com.ixsafen;

public class DigitalAverage
{
	private double[] _history = new double[5];
	private int _index = 0;

	public float average( float value )
	{
		float avg = 0f;

		_history[_index] = value;
		_index++;
		if( _index > _history.length - 1 )
			_index = 0;

		for( double h : _history )
			avg += h;
		return avg / _history.length;
	}
}
