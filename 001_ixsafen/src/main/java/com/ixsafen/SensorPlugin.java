/*
 * Checks which Android sensors the device has, then registers listeners on request that write the
 * latest readings into public fields for a Unity-side caller to read. The gyroscope listener
 * either copies raw rates or integrates them over time into angles in degrees, wrapped to 0–360.
 * The tilt listener collects accelerometer and magnetic readings and turns them into orientation
 * angles through a rotation matrix, smoothing each axis with its own DigitalAverage. The
 * constructor runs init, which sets _sm, so every start and stop method depends on it; start
 * methods return silently when the sensor is absent.
 */
package com.ixsafen;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class SensorPlugin
{
	private static SensorPlugin _instance;
	
	private SensorManager _sm;
	private boolean _hasGyro;
	private boolean _hasRotation;
	private boolean _hasMagnetic;
	private boolean _hasLight;
	private boolean _hasProximity;
	private boolean _hasAccelerometer;
	
	/**
	 * Written by both the magnetic listener and the tilt listener, so either one being active
	 * updates it.
	 */
	public float[] magneticData = new float[] { 0, 0, 0 };
	public float[] gravity = new float[] { 0, 0, 0 };
	public float[] gyroData = new float[] { 0, 0, 0 };
	public float[] rotationData = new float[] { 0, 0, 0 };
	public float lightData = 0;
	public float proximityData = 0;
	public boolean returnRawGyroData;
	
	private final float RAD_TO_DEG = 57.295776f;
	/**
	 * Set by each tilt event and cleared only once a rotation matrix succeeds; until then
	 * getDeviceTilt returns the previous angles.
	 */
	private boolean _deviceTiltNeedsRecalculation;
	private float[] _tempDeviceTiltData = new float[] { 0, 0, 0 };
	private float[] _deviceTiltData = new float[] { 0, 0, 0 };
	private float[] _rotationMatrix = new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * One smoother per getOrientation axis: azimuth, pitch, roll.
	 */
	private DigitalAverage[] _tiltAverages = { new DigitalAverage(), new DigitalAverage(), new DigitalAverage() };
	
	private static final float NS2S = 1.0f / 1000000000.0f;	// nanoseconds to seconds
	/**
	 * Zero marks "no previous event": the first gyro event after startGyro only records its
	 * timestamp.
	 */
	private long _gyroTimestamp;
	
	private final SensorEventListener _gyroListener = new SensorEventListener()
	{
		public void onAccuracyChanged( Sensor sensor, int accuracy )
		{
		}
		
		
		public void onSensorChanged( SensorEvent e )
		{
			if( returnRawGyroData )
				gyroData = e.values.clone();
			else
			{
				if( _gyroTimestamp != 0 )
				{
					// Timestamps are in nanoseconds: events 20,000,000 ns apart give dT 0.02 s, so
					// a rate of 1 rad/s moves an angle by about 1.15 degrees.
					float dT = ( e.timestamp - _gyroTimestamp ) * NS2S;
	                // Axes 0 and 1 are subtracted and axis 2 added, so the first two accumulated
	                // angles run opposite to the sensor's rate signs.
	                gyroData[0] -= e.values[0] * dT * RAD_TO_DEG;
	                gyroData[1] -= e.values[1] * dT * RAD_TO_DEG;
	                gyroData[2] += e.values[2] * dT * RAD_TO_DEG;
	                gyroData[0] = clampAngle( gyroData[0] );
	                gyroData[1] = clampAngle( gyroData[1] );
	                gyroData[2] = clampAngle( gyroData[2] );
				}
				_gyroTimestamp = e.timestamp;
			}
		}
	};
	
	
	private final SensorEventListener _rotationListener = new SensorEventListener()
	{
		public void onAccuracyChanged( Sensor sensor, int accuracy )
		{
		}
		
		
		public void onSensorChanged( SensorEvent e )
		{
			// Each event replaces the array reference rather than filling it, so a caller holding
			// an earlier array keeps the old values.
			rotationData = e.values.clone();
		}
	};

	
	private final SensorEventListener _magneticListener = new SensorEventListener()
	{
		public void onAccuracyChanged( Sensor sensor, int accuracy )
		{
		}
		
		
		public void onSensorChanged( SensorEvent e )
		{
			magneticData = e.values.clone();
		}
	};
	
	
	private final SensorEventListener _lightListener = new SensorEventListener()
	{
		public void onAccuracyChanged( Sensor sensor, int accuracy )
		{
		}
		
		
		public void onSensorChanged( SensorEvent e )
		{
			lightData = e.values[0];
		}
	};
	
	
	private final SensorEventListener _proximityListener = new SensorEventListener()
	{
		public void onAccuracyChanged( Sensor sensor, int accuracy )
		{
		}
		
		
		public void onSensorChanged( SensorEvent e )
		{
			proximityData = e.values[0];
		}
	};
	
	
	public Activity _activity;
	
    /**
     * Lazily creates the plugin on first call; construction needs UnityPlayer.currentActivity to
     * be set already.
     */
    public static SensorPlugin instance()
    {
    	if( _instance == null )
    		_instance = new SensorPlugin();
    	return _instance;
    }
	
	
	public SensorPlugin()
	{
		_activity = UnityPlayer.currentActivity;
		init();
	}
	
	
	public void init()
	{
	   _sm = (SensorManager) _activity.getSystemService( Context.SENSOR_SERVICE );
	   _hasGyro = _sm.getDefaultSensor( Sensor.TYPE_GYROSCOPE ) != null;
	   
	   // The rotation vector sensor type exists from API 9 on; on older systems _hasRotation stays
	   // false.
	   if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD )
		   _hasRotation = _sm.getDefaultSensor( Sensor.TYPE_ROTATION_VECTOR ) != null;
	   
	   _hasMagnetic = _sm.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD ) != null;
	   _hasLight = _sm.getDefaultSensor( Sensor.TYPE_LIGHT ) != null;
	   _hasProximity = _sm.getDefaultSensor( Sensor.TYPE_PROXIMITY ) != null;
	   _hasAccelerometer = _sm.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ) != null;
	}
	
	
	/**
	 * Wraps into 0–360 inclusive: -30 becomes 330, 370 becomes 10, and exactly 360 stays 360.
	 */
	public float clampAngle( float angle )
	{
        while( angle > 360 )
            angle -= 360;
        while( angle < 0 )
            angle += 360;
		return angle;
	}
	
	
	/**
	 * returns whether or not the device has a gyroscope
	 */
	public boolean hasGyro()
	{
		return _hasGyro;
	}
	
	
	/**
	 * returns true if the device supports rotation vector data
	 */
	public boolean hasRotation()
	{
		return _hasRotation;
	}
	
	
	/**
	 * returns true if the device has a magnetic sensor
	 */
	public boolean hasMagneticSensor()
	{
		return _hasMagnetic;
	}
	
	
	/**
	 * returns true if the device has a light sensor
	 */
	public boolean hasLightSensor()
	{
		return _hasLight;
	}
	
	
	/**
	 * returns true if the device has a proximity sensor
	 */
	public boolean hasProximitySensor()
	{
		return _hasProximity;
	}
	
	
	/**
	 * returns true if the device supports device orientation / tilt. Just requires a magnetic sensor and an accelerometer.
	 */
	public boolean hasDeviceTiltCapabilities()
	{
		if( _hasMagnetic && _hasAccelerometer )
			return true;
		return false;
	}


	/**
	 * starts listening to the Gyroscope sensor. Use gyroData to get the resulting values.
	 */
	public void startGyro()
	{
		if( !_hasGyro )
			return;
		
		// Resets the accumulated angles and timestamp so integration restarts from zero at each
		// start.
		gyroData[0] = 0;
		gyroData[1] = 0;
		gyroData[2] = 0;
		_gyroTimestamp = 0;
		
		Sensor sensor = _sm.getDefaultSensor( Sensor.TYPE_GYROSCOPE );
		_sm.registerListener( _gyroListener, sensor, SensorManager.SENSOR_DELAY_GAME );
	}
	
	
	public void stopGyro()
	{
		_sm.unregisterListener( _gyroListener );
	}
	
	
	public void startRotation()
	{
		if( !_hasRotation )
			return;
		
		rotationData[0] = 0;
		rotationData[1] = 0;
		rotationData[2] = 0;
		
		Sensor sensor = _sm.getDefaultSensor( Sensor.TYPE_ROTATION_VECTOR );
		_sm.registerListener( _rotationListener, sensor, SensorManager.SENSOR_DELAY_GAME );
	}
	
	
	public void stopRotation()
	{
		_sm.unregisterListener( _rotationListener );
	}
	
	
	/**
	 * gets the rotation data in an quaternion of format { w, x, y, z }
	 */
	public float[] getNormalizedQuaternionFromRotation()
	{
		float[] quat = new float[4];
		// Before any event the zero vector yields the identity quaternion {1, 0, 0, 0}, because w
		// is derived as the square root of one minus the squared components.
		SensorManager.getQuaternionFromVector( quat, rotationData.clone() );
		return quat;
	}
	
	
	public void startMagneticSensor()
	{
		if( !_hasMagnetic )
			return;

		Sensor sensor = _sm.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD );
		_sm.registerListener( _magneticListener, sensor, SensorManager.SENSOR_DELAY_GAME );
	}
	
	
	public void stopMagneticSensor()
	{
		_sm.unregisterListener( _magneticListener );
	}
	

	public void startLightSensor()
	{
		if( !_hasLight )
			return;

		Sensor sensor = _sm.getDefaultSensor( Sensor.TYPE_LIGHT );
		_sm.registerListener( _lightListener, sensor, SensorManager.SENSOR_DELAY_GAME );
	}
	
	
	public void stopLightSensor()
	{
		_sm.unregisterListener( _lightListener );
	}
	
	
	public void startProximitySensor()
	{
		if( !_hasProximity )
			return;

		Sensor sensor = _sm.getDefaultSensor( Sensor.TYPE_PROXIMITY );
		_sm.registerListener( _proximityListener, sensor, SensorManager.SENSOR_DELAY_GAME );
	}
	
	
	public void stopProximitySensor()
	{
		_sm.unregisterListener( _proximityListener );
	}
	
	
	public void startDeviceTiltSensors()
	{
		if( !hasDeviceTiltCapabilities() )
			return;
		
		Sensor sensor = _sm.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );
		// One listener receives both sensors, at the normal rate rather than the game rate used
		// elsewhere.
		_sm.registerListener( _deviceTiltListener, sensor, SensorManager.SENSOR_DELAY_NORMAL );

		sensor = _sm.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD );
		_sm.registerListener( _deviceTiltListener, sensor, SensorManager.SENSOR_DELAY_NORMAL );
	}
	
	
	public void stopDeviceTiltSensors()
	{
		// A single unregister removes both the accelerometer and magnetic registrations.
		_sm.unregisterListener( _deviceTiltListener );
	}
	
	
	private final SensorEventListener _deviceTiltListener = new SensorEventListener()
	{
		public void onAccuracyChanged( Sensor sensor, int accuracy )
		{
		}

		
		public void onSensorChanged( SensorEvent e )
		{
			// trigger a recalc of the tilt data and grab the magnetic or gravity value
			if( e.sensor.getType() == Sensor.TYPE_ACCELEROMETER )
				gravity = e.values.clone();
			else
				magneticData = e.values.clone();
			
			_deviceTiltNeedsRecalculation = true;
			// Recomputing on every event means the smoothing windows advance once per sensor
			// event, not per caller poll.
			getDeviceTilt();
		}
	};

	
	public float[] getDeviceTilt()
	{
		// getRotationMatrix fails while gravity is still all zeros before the first accelerometer
		// event; the flag then stays set and the old angles are returned.
		if( _deviceTiltNeedsRecalculation && SensorManager.getRotationMatrix( _rotationMatrix, null, gravity, magneticData ) )
		{
			SensorManager.getOrientation( _rotationMatrix, _tempDeviceTiltData );
			_deviceTiltNeedsRecalculation = false;

			// The results are in radians, we need to convert it to degrees
			_deviceTiltData[0] = RAD_TO_DEG * _tiltAverages[0].average( _tempDeviceTiltData[0] );
			_deviceTiltData[1] = RAD_TO_DEG * _tiltAverages[1].average( _tempDeviceTiltData[1] );
			_deviceTiltData[2] = RAD_TO_DEG * _tiltAverages[2].average( _tempDeviceTiltData[2] );

			// getOrientation yields angles from -π to π, so negative degrees are shifted into the
			// 0–360 range here.
			_deviceTiltData[0] = clampAngle( _deviceTiltData[0] );
			_deviceTiltData[1] = clampAngle( _deviceTiltData[1] );
			_deviceTiltData[2] = clampAngle( _deviceTiltData[2] );
		}
		// Returns the same internal array on each call, so its contents change as later events
		// arrive.
		return _deviceTiltData;
	}
}
