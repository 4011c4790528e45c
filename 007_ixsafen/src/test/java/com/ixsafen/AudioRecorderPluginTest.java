/*
 * Drives AudioRecorderPlugin under Robolectric and checks four things: the WAV file it writes,
 * pausing, refusal of a second start, and recovery after a failed start. The microphone is
 * replaced by a source that yields a ±1000 square wave at real-time pace. Results are read back
 * through UnityPlayer.message by callback name, so setUp clears the message list and installs a
 * fresh activity. tearDown stops any take left running.
 */
package com.ixsafen;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith( RobolectricTestRunner.class )
public class AudioRecorderPluginTest
{
	AudioRecorderPlugin plugin = AudioRecorderPlugin.instance();

	@Before
	public void setUp()
	{
		UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.messages.clear();
		Environment.getExternalStorageDirectory().mkdirs();
		// the microphone: a square wave of amplitude 1000, in real time
		ShadowAudioRecord.setSource( new ShadowAudioRecord.AudioRecordSource()
		{
			public int readInShortArray( short[] data, int offset, int size, boolean blocking )
			{
				// Sleeping size/44100 seconds makes each read last as long as real audio would.
				// For example, 4410 samples block for 100 ms, so a 300 ms wait gathers roughly
				// 13230 samples.
				try { Thread.sleep( size * 1000L / 44100 ); } catch( InterruptedException e ) { }
				// Alternating +1000 and -1000 makes the peak the plugin should report exactly
				// 1000.
				for( int i = 0; i < size; i++ )
					data[offset + i] = (short)( i % 2 == 0 ? 1000 : -1000 );
				return size;
			}
		} );
	}

	@After
	public void tearDown()
	{
		plugin.stopRecording();
	}

	/**
	 * WAV header fields are little-endian but RandomAccessFile.readInt reads big-endian, so the
	 * four bytes are reversed after reading.
	 */
	int littleEndianInt( RandomAccessFile file, int at ) throws Exception
	{
		file.seek( at );
		return Integer.reverseBytes( file.readInt() );
	}

	@Test
	public void recordsAPlayableWav() throws Exception
	{
		plugin.startRecording( "take1.wav" );
		Thread.sleep( 300 );
		assertEquals( 1000, plugin.getMaxAmplitude() );
		plugin.stopRecording();
		String path = UnityPlayer.message( "stopRecordingFinished" );
		assertEquals( new File( Environment.getExternalStorageDirectory(), "take1.wav" ).getAbsolutePath(), path );
		RandomAccessFile wav = new RandomAccessFile( path, "r" );
		byte[] riff = new byte[4];
		wav.readFully( riff );
		assertEquals( "RIFF", new String( riff, "US-ASCII" ) );
		// In the 44-byte header, offset 40 holds the data size, offset 4 the RIFF size (data plus
		// 36) and offset 24 the sample rate. For example, 26000 data bytes give a 26044-byte file
		// with RIFF size 26036.
		int dataSize = littleEndianInt( wav, 40 );
		assertTrue( dataSize > 0 );
		assertEquals( wav.length() - 44, dataSize );
		assertEquals( 36 + dataSize, littleEndianInt( wav, 4 ) );
		assertEquals( 44100, littleEndianInt( wav, 24 ) );
		// Once stopped, the amplitude reads 0 again rather than keeping the last peak.
		assertEquals( 0, plugin.getMaxAmplitude() );
	}

	@Test
	public void pauseAndResume() throws Exception
	{
		plugin.startRecording( "take2.wav" );
		Thread.sleep( 200 );
		plugin.pause();
		// Pausing drops the reported amplitude to 0 straight away.
		assertEquals( 0, plugin.getMaxAmplitude() );
		plugin.stopRecording();
		// Stopping while paused sends no stopRecordingFinished, and unPause afterwards still
		// resumes capture, so this stop does not end the take.
		assertNull( UnityPlayer.message( "stopRecordingFinished" ) );
		plugin.unPause();
		Thread.sleep( 200 );
		assertTrue( plugin.getMaxAmplitude() > 0 );
	}

	@Test
	public void startingWhileRecordingFailsAndASecondTakeWorks()
	{
		plugin.startRecording( "take3.wav" );
		plugin.startRecording( "take4.wav" );
		// The busy message names the recorder's current state.
		assertEquals( "the recorder is busy: RECORDING", UnityPlayer.message( "startRecordingFailed" ) );
		plugin.stopRecording();
		assertTrue( UnityPlayer.message( "stopRecordingFinished" ).endsWith( "/take3.wav" ) );
		plugin.startRecording( "take4.wav" );
		plugin.stopRecording();
		assertTrue( UnityPlayer.message( "stopRecordingFinished" ).endsWith( "/take4.wav" ) );
	}

	@Test
	public void aFileThatCantBeWrittenFailsTheStart()
	{
		// The folder in this relative path does not exist under external storage, so prepare
		// fails. The failed start must leave amplitude 0, make stop a no-op and not block the next
		// start.
		plugin.startRecording( "missing/take.wav" );
		assertTrue( UnityPlayer.message( "startRecordingFailed" ).startsWith( "prepare failed" ) );
		assertEquals( 0, plugin.getMaxAmplitude() );
		plugin.stopRecording();
		assertNull( UnityPlayer.message( "stopRecordingFinished" ) );
		plugin.startRecording( "take5.wav" );
		plugin.stopRecording();
		assertTrue( UnityPlayer.message( "stopRecordingFinished" ).endsWith( "/take5.wav" ) );
	}
}
