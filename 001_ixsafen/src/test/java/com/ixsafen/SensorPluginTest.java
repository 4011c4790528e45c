/*
 * Robolectric tests of SensorPlugin. Each test registers shadow sensors, takes the plugin from
 * instance(), starts the sensors it needs and pushes SensorEvents through the shadow
 * SensorManager. It then checks the plugin's public data fields and getters. setUp gives every
 * test a fresh activity on UnityPlayer.currentActivity and clears the plugin's static _instance,
 * and each test adds its sensors before it calls instance().
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith( RobolectricTestRunner.class )
public class SensorPluginTest
{
	ShadowSensorManager sensors;

	@Before
	public void setUp() throws Exception
	{
		UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();
		sensors = shadowOf( (SensorManager)UnityPlayer.currentActivity.getSystemService( Context.SENSOR_SERVICE ) );
		// Reflection is needed because _instance is not public. Nulling it keeps a plugin built in
		// an earlier test, with that test's data, from being reused here.
		java.lang.reflect.Field field = SensorPlugin.class.getDeclaredField( "_instance" );
		field.setAccessible( true );
		field.set( null, null );
	}

	Sensor add( int type )
	{
		Sensor sensor = ShadowSensor.newInstance( type );
		sensors.addSensor( sensor );
		return sensor;
	}

	void send( Sensor sensor, long time, float... values )
	{
		// The timestamp is in nanoseconds, as in a real SensorEvent, and the event reaches every
		// listener registered with the shadow manager.
		sensors.sendSensorEventToListeners( SensorEventBuilder.newBuilder().setSensor( sensor ).setTimestamp( time ).setValues( values ).build() );
	}

	@Test
	public void reportsTheSensorsTheDeviceHas()
	{
		add( Sensor.TYPE_GYROSCOPE );
		add( Sensor.TYPE_MAGNETIC_FIELD );
		SensorPlugin plugin = SensorPlugin.instance();
		assertTrue( plugin.hasGyro() );
		assertTrue( plugin.hasMagneticSensor() );
		assertFalse( plugin.hasRotation() || plugin.hasLightSensor() || plugin.hasProximitySensor() );
		assertFalse( plugin.hasDeviceTiltCapabilities() );
	}

	@Test
	public void startWithTheSensorMissingLeavesTheDataAlone()
	{
		SensorPlugin plugin = SensorPlugin.instance();
		plugin.gyroData = new float[] { 1, 2, 3 };
		plugin.startGyro();
		plugin.startRotation();
		assertArrayEquals( new float[] { 1, 2, 3 }, plugin.gyroData, 0 );
	}

	@Test
	public void gyroIntegratesDegreesOrPassesRawRates()
	{
		Sensor gyro = add( Sensor.TYPE_GYROSCOPE );
		SensorPlugin plugin = SensorPlugin.instance();
		plugin.startGyro();
		// The first event only fixes the time base, so the angles stay at zero.
		send( gyro, 1000000000L, 0.1f, -0.1f, 0.2f );
		assertArrayEquals( new float[] { 0, 0, 0 }, plugin.gyroData, 0 );
		send( gyro, 2000000000L, 0.1f, -0.1f, 0.2f );
		// One second later, 0.1 rad/s for 1 s is 5.7296 degrees. x and y come out with the
		// opposite sign, so x's -5.7296 wraps to 354.27, y reads +5.7296, and z's 0.2 rad/s gives
		// 11.459.
		assertArrayEquals( new float[] { 360 - 5.7295776f, 5.7295776f, 11.459155f }, plugin.gyroData, 0.001f );

		plugin.returnRawGyroData = true;
		send( gyro, 3000000000L, 0.5f, 0.25f, 0.125f );
		assertArrayEquals( new float[] { 0.5f, 0.25f, 0.125f }, plugin.gyroData, 0 );
		plugin.stopGyro();
		// After stopGyro, later events no longer change the data.
		send( gyro, 4000000000L, 9, 9, 9 );
		assertArrayEquals( new float[] { 0.5f, 0.25f, 0.125f }, plugin.gyroData, 0 );
	}

	@Test
	public void gyroKeepsItsStepAfterADayOfUptime()
	{
		Sensor gyro = add( Sensor.TYPE_GYROSCOPE );
		SensorPlugin plugin = SensorPlugin.instance();
		plugin.startGyro();
		// The timestamps sit a day from zero, 8.64e13 ns, and 10 ms apart, so 1 rad/s for 0.01 s
		// is 0.5730 degrees. At that size a float's spacing is 2^23 ns, about 8.4 ms, so a step
		// worked out after converting to float would miss this value.
		send( gyro, 86400000000000L, 0, 0, 1 );
		send( gyro, 86400010000000L, 0, 0, 1 );
		assertEquals( 0.57295776f, plugin.gyroData[2], 0.0001f );
	}

	@Test
	public void rotationGivesAQuaternion()
	{
		Sensor rotation = add( Sensor.TYPE_ROTATION_VECTOR );
		SensorPlugin plugin = SensorPlugin.instance();
		plugin.startRotation();
		send( rotation, 1, 0, 0, 0.6f );
		// A rotation vector of (0, 0, 0.6) has w = sqrt(1 - 0.36) = 0.8, and the quaternion comes
		// back with w first.
		assertArrayEquals( new float[] { 0.8f, 0, 0, 0.6f }, plugin.getNormalizedQuaternionFromRotation(), 0.0001f );
	}

	@Test
	public void magneticLightAndProximityReadings()
	{
		Sensor magnetic = add( Sensor.TYPE_MAGNETIC_FIELD ), light = add( Sensor.TYPE_LIGHT ), proximity = add( Sensor.TYPE_PROXIMITY );
		SensorPlugin plugin = SensorPlugin.instance();
		// the shadow hands every event to every listener: one sensor at a time
		plugin.startMagneticSensor();
		send( magnetic, 1, 10, 20, 30 );
		plugin.stopMagneticSensor();
		plugin.startLightSensor();
		send( light, 1, 250 );
		plugin.stopLightSensor();
		plugin.startProximitySensor();
		send( proximity, 1, 5 );
		// Each field keeps the reading taken while its own sensor ran, even after that sensor
		// stopped.
		assertArrayEquals( new float[] { 10, 20, 30 }, plugin.magneticData, 0 );
		assertEquals( 250, plugin.lightData, 0 );
		assertEquals( 5, plugin.proximityData, 0 );
	}

	@Test
	public void deviceTiltIsTheAverageOfTheLastFiveReadingsInDegrees()
	{
		Sensor accelerometer = add( Sensor.TYPE_ACCELEROMETER ), magnetic = add( Sensor.TYPE_MAGNETIC_FIELD );
		SensorPlugin plugin = SensorPlugin.instance();
		assertTrue( plugin.hasDeviceTiltCapabilities() );
		plugin.startDeviceTiltSensors();
		send( accelerometer, 1, 0, 0, 9.81f );
		// An accelerometer reading alone leaves the tilt at zero.
		assertArrayEquals( new float[] { 0, 0, 0 }, plugin.getDeviceTilt(), 0 );
		// the field points along -x: the device faces east, an azimuth of 90 degrees
		send( magnetic, 2, -20, 0, -40 );
		// One reading of 90 in a five-slot average whose other slots are still 0 gives 90 / 5 =
		// 18, then 36 after the second reading.
		assertEquals( 90 / 5f, plugin.getDeviceTilt()[0], 0.01f );
		send( magnetic, 3, -20, 0, -40 );
		assertEquals( 2 * 90 / 5f, plugin.getDeviceTilt()[0], 0.01f );
	}

	@Test
	public void averageRingBufferDropsTheOldestOfFive()
	{
		DigitalAverage average = new DigitalAverage();
		// Feeding 10 five times gives 2, 4, 6, 8 and 10 as the slots fill. A 0 then replaces the
		// oldest 10, giving 40 / 5 = 8.
		for( int i = 1; i <= 5; i++ )
			assertEquals( 2 * i, average.average( 10 ), 0.0001f );
		assertEquals( 8, average.average( 0 ), 0.0001f );
		// clampAngle wraps into 0 to 360: -1 becomes 359, and 725, two turns plus 5, becomes 5.
		assertEquals( 359, SensorPlugin.instance().clampAngle( -1 ), 0 );
		assertEquals( 5, SensorPlugin.instance().clampAngle( 725 ), 0 );
	}
}
