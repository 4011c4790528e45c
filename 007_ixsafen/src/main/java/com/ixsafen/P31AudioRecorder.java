/*
 * A single recorder moves through INITIALIZING, READY, RECORDING or PAUSED, then STOPPED, and any
 * call made out of order sets ERROR. Callers take it from getInstance, set the output file, then
 * prepare, start, optionally pause and poll getMaxAmplitude, stop and release. prepare reserves
 * the header space. A background thread appends samples while recording, and stop waits for that
 * thread before filling in the sizes. _state is volatile because the reader thread polls it to
 * decide whether to write, skip or quit.
 */
package com.ixsafen;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone to a WAV file: 16-bit mono PCM at 44.1 kHz, its RIFF header written on
 * stop. Failures set the ERROR state and lastError instead of throwing.
 */
public class P31AudioRecorder
{
	/**
	 * ERROR can be reached from any step, and getInstance replaces a recorder in that state.
	 */
	public enum State { INITIALIZING, READY, RECORDING, PAUSED, STOPPED, ERROR }

	private static final int SAMPLE_RATE = 44100;
	private static final int HEADER_SIZE = 44;
	private static P31AudioRecorder _instance;

	public String lastError;
	/**
	 * Written by the caller's thread and polled by the reader thread.
	 */
	private volatile State _state = State.INITIALIZING;
	private String _outputFile;
	private AudioRecord _audioRecord;
	private RandomAccessFile _file;
	private Thread _reader;
	/**
	 * Bytes of PCM written after the header; changed under this object's lock in read.
	 */
	private int _dataSize;
	/**
	 * Peak amplitude since the last getMaxAmplitude, updated and reset under the same lock.
	 */
	private int _maxAmplitude;


	/**
	 * The live recorder until it is released, or a fresh one; a recorder that failed is released
	 * and replaced. A busy recorder says so in lastError.
	 */
	public static P31AudioRecorder getInstance()
	{
		// An errored recorder is released, which clears _instance, so the next check builds a new
		// one.
		if( _instance != null && _instance._state == State.ERROR )
			_instance.release();
		if( _instance == null )
			_instance = new P31AudioRecorder();
		else if( _instance._state != State.INITIALIZING )
			_instance.lastError = "the recorder is busy: " + _instance._state;
		return _instance;
	}


	public State getState()
	{
		return _state;
	}


	public void setOutputFile( String path )
	{
		// After prepare the path is ignored without any error.
		if( _state == State.INITIALIZING )
			_outputFile = path;
	}


	private void fail( String error )
	{
		lastError = error;
		_state = State.ERROR;
	}


	public void prepare()
	{
		if( _state != State.INITIALIZING || _outputFile == null )
		{
			fail( "prepare needs a new recorder with an output file" );
			return;
		}
		try
		{
			// SAMPLE_RATE / 5 is 8820 bytes, which is 4410 samples or 0.1 s of 16-bit mono; a
			// larger device minimum wins, and a negative error code from getMinBufferSize still
			// leaves 8820.
			int bufferSize = Math.max( AudioRecord.getMinBufferSize( SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT ), SAMPLE_RATE / 5 );
			_audioRecord = new AudioRecord( MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize );
			if( _audioRecord.getState() != AudioRecord.STATE_INITIALIZED )
			{
				fail( "the microphone could not be opened" );
				return;
			}
			_file = new RandomAccessFile( _outputFile, "rw" );
			// Truncates any old file, then writes 44 zero bytes that writeHeader later overwrites,
			// so samples start at offset 44.
			_file.setLength( 0 );
			_file.write( new byte[HEADER_SIZE] );
			_dataSize = 0;
			_state = State.READY;
		}
		catch( Exception e )
		{
			fail( "prepare failed: " + e.getMessage() );
		}
	}


	public void start()
	{
		if( _state != State.READY )
		{
			fail( "start needs a prepared recorder" );
			return;
		}
		try
		{
			_audioRecord.startRecording();
			_state = State.RECORDING;
			// Started only after the state is RECORDING; otherwise the reader's loop condition
			// would be false and it would exit at once.
			_reader = new Thread( new Runnable()
			{
				public void run()
				{
					read();
				}
			}, "P31AudioRecorder" );
			_reader.start();
		}
		catch( Exception e )
		{
			fail( "start failed: " + e.getMessage() );
		}
	}


	/**
	 * Reads the microphone while recording or paused; only what is read while recording is
	 * written.
	 */
	private void read()
	{
		// 4410 samples, or 0.1 s per read; the byte array holds two bytes per sample.
		short[] buffer = new short[SAMPLE_RATE / 10];
		byte[] bytes = new byte[buffer.length * 2];
		while( _state == State.RECORDING || _state == State.PAUSED )
		{
			int count = _audioRecord.read( buffer, 0, buffer.length );
			// While paused, reads keep draining the microphone but the data is dropped, so the
			// pause leaves no gap in the file.
			if( count <= 0 || _state != State.RECORDING )
				continue;
			int peak = 0;
			for( int i = 0; i < count; i++ )
			{
				// A sample of -32768 becomes 32768 as an int, which the min below clamps to 32767.
				peak = Math.max( peak, Math.abs( buffer[i] ) );
				// Little-endian, low byte first: sample 0x1234 is written as 0x34, 0x12.
				bytes[2 * i] = (byte)buffer[i];
				bytes[2 * i + 1] = (byte)( buffer[i] >> 8 );
			}
			synchronized( this )
			{
				_maxAmplitude = Math.max( _maxAmplitude, Math.min( peak, Short.MAX_VALUE ) );
				try
				{
					_file.write( bytes, 0, 2 * count );
					_dataSize += 2 * count;
				}
				catch( IOException e )
				{
					// Setting ERROR also ends this loop.
					fail( "writing failed: " + e.getMessage() );
				}
			}
		}
	}


	public void pause( boolean pause )
	{
		if( pause && _state == State.RECORDING )
			_state = State.PAUSED;
		else if( !pause && _state == State.PAUSED )
			_state = State.RECORDING;
	}


	/**
	 * The peak 16-bit amplitude since the last call.
	 */
	public synchronized int getMaxAmplitude()
	{
		int amplitude = _maxAmplitude;
		_maxAmplitude = 0;
		return amplitude;
	}


	public void stop()
	{
		if( _state != State.RECORDING && _state != State.PAUSED )
		{
			fail( "stop needs a recording recorder" );
			return;
		}
		// Set before join so the reader leaves its loop once its current read returns.
		_state = State.STOPPED;
		try
		{
			// Joining first makes _dataSize final and keeps reader writes from racing the seek
			// below.
			_reader.join();
			_audioRecord.stop();
			writeHeader();
			_file.close();
			_file = null;
		}
		catch( Exception e )
		{
			fail( "stop failed: " + e.getMessage() );
		}
	}


	private void writeHeader() throws IOException
	{
		_file.seek( 0 );
		_file.writeBytes( "RIFF" );
		// RandomAccessFile writes big-endian and WAV needs little-endian, hence reverseBytes. 36
		// covers "WAVE", the 24-byte fmt chunk and the 8-byte data header, so 1 s of audio (88200
		// bytes) gives 88236.
		_file.writeInt( Integer.reverseBytes( 36 + _dataSize ) );
		_file.writeBytes( "WAVEfmt " );
		// fmt chunk: size 16, format 1 (PCM), 1 channel, the rate, 88200 bytes per second, 2-byte
		// blocks, 16 bits per sample.
		_file.writeInt( Integer.reverseBytes( 16 ) );
		_file.writeShort( Short.reverseBytes( (short)1 ) );
		_file.writeShort( Short.reverseBytes( (short)1 ) );
		_file.writeInt( Integer.reverseBytes( SAMPLE_RATE ) );
		_file.writeInt( Integer.reverseBytes( SAMPLE_RATE * 2 ) );
		_file.writeShort( Short.reverseBytes( (short)2 ) );
		_file.writeShort( Short.reverseBytes( (short)16 ) );
		_file.writeBytes( "data" );
		_file.writeInt( Integer.reverseBytes( _dataSize ) );
	}


	public void release()
	{
		// Stopping first writes the header before the file is closed.
		if( _state == State.RECORDING || _state == State.PAUSED )
			stop();
		try
		{
			if( _file != null )
				_file.close();
		}
		catch( IOException e )
		{
			lastError = e.getMessage();
		}
		if( _audioRecord != null )
			_audioRecord.release();
		// Clears the shared slot only if it still points at this recorder.
		if( _instance == this )
			_instance = null;
	}
}
