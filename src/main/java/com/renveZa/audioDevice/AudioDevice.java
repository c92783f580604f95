/*
 * Sends bytes to an external device as sound and reads its reply back from the microphone.
 * Outgoing bytes are framed into 72-byte packages by NativeAudioDataParser, turned into PCM and
 * played through an AudioTrack. A recording thread in the same thread group waits for a sample
 * above the amplitude threshold, then feeds samples to the native parser, whose analysis yields
 * the reply. interacte sends a command through sendInQueues, where each package goes through
 * sendWithRetryAndCheck (reopen, send, check, close), then gathers multi-group replies with
 * recvInQueues. open must run first because runFlag gates every loop, and close clears it to abort
 * them.
 */
package com.renveZa.audioDevice;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Process;
import android.os.SystemClock;

import com.renveZa.config.Config;
import com.renveZa.config.PhonePrefer;
import com.renveZa.config.PhonePreferManager;
import com.renveZa.logs.CsvFileSaver;
import com.renveZa.logs.O;
import com.renveZa.logs.PCMFileSaver;
import com.renveZa.logs.UsableSdcardScaner;
import com.renveZa.nativeInterface.NativeAudioDataParser;
import com.renveZa.posAudioDevice.PosPackageHelper;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 
 * 音频设备
 */
public class AudioDevice implements Device {
	/**
	 * Called by setParams before the new PhonePrefer is stored and pushed to the native parser.
	 */
	public interface OnAudioDeviceChangedListener {
		void onParamsChanged(PhonePrefer param);
	}

	/**
	 * Cleared by closeAllThread to end RecordTask's read loop; volatile because it is written on
	 * the caller thread and read on the recording thread.
	 */
	private volatile boolean recordingFlag = false;// 录音循环标志
	/**
	 * Set by open and cleared by close; read(), the retry loop and both package loops check it, so
	 * close makes a multi-package exchange stop and report INTERRPUTED.
	 */
	private volatile boolean runFlag = false; // 确保运行标志如果一旦不成立 退出尽强退出
	private AudioRecord audioRecord = null;
	private AudioTrack audioTrack;
	/**
	 * Minimum AudioTrack buffer size times 4; TrackPlay pads PCM arrays shorter than this length
	 * up to it.
	 */
	private int playBufSize = 0;
	/**
	 * Minimum AudioRecord buffer size times recordBufferVolume; also the number of shorts each
	 * RecordTask read asks for.
	 */
	private int recBufSize = 0;
	private final int frequency = 44100;
	private int recordFrequency = frequency;
	private final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private final int recordChannelConfiguration = AudioFormat.CHANNEL_IN_MONO;
	private final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

	/**
	 * Returned in ReadResult.flag when a reply has zero groups and command CMD_RECEIVE_OK; it is
	 * positive, so it is neither OK nor one of the negative error codes.
	 */
	public static final int VOID_PACKAGE = 1;// 表示一个空的数据块

	// 错误返回的代码
	public static final int OK = 0;
	/**
	 * Negative result codes carried in ReadResult.flag or returned by write(); callers test for OK
	 * (0) and pass any other value up unchanged.
	 */
	public static final int DATA_INCOMPLETE = -1;
	public static final int DATA_LOST = -2;
	public static final int CAPTRUE_HEAD_FAILED = -3;
	public static final int READ_WAV_TIMEOUT = -4;
	public static final int AUDIO_RECORD_NOT_INIT = -5;
	public static final int PARSE_TIMEOUT = -6;
	public static final int AUDIO_RECORD_IS_STOP = -7;
	public static final int AUDIO_TRACK_NOT_INIT = -8;
	public static final int INPUT_ERROR = -9;
	public static final int WRITE_EXCEPTION = -10;
	public static final int CANNOT_PLAY_TRACK = -11;
	public static final int CHECK_FAILED = -12;
	public static final int DEVICE_RECV_ERR = -13;
	public static final int MUST_NOT_CMD_NORMAL_REQUEST = -14;
	public static final int INTERRPUTED = -15;
	public static final int PROTOCAL_ERR = -16;
	public static final int NO_INPUT = -17;

	/**
	 * Command codes given to NativeAudioDataParser.wrap and compared with
	 * PosPackageHelper.getCommandCode; CMD_NORMAL_REQUEST fetches the next reply group, CMD_RESEND
	 * is sent after a reply fails its check.
	 */
	public static final int CMD_NORMAL_REQUEST = 1;
	public static final int CMD_RESEND = 2;
	public static final int CMD_RECEIVE_OK = 3;
	/**
	 * Recording, playback and parse threads are all started in this group so closeAllThread can
	 * interrupt them together.
	 */
	private ThreadGroup threadGroup = new ThreadGroup(toString());
	private Thread recordThread = null;
	private Thread parseAudioDataThread = null;
	private Thread trackPlayThread = null;// 播放线程

	private PCMFileSaver pcmFileSaver = new PCMFileSaver();
	private CsvFileSaver csvFileSaver = new CsvFileSaver();
	/**
	 * read() waits on this monitor until RecordTask captures the first sample at or above the
	 * threshold.
	 */
	private Object wavHeadFoundCondition = new Object();
	/**
	 * write() waits on this monitor, up to mReadWavTimeout, when doWaitUtilRecordBegan is set;
	 * RecordTask notifies it on its fourth read.
	 */
	private Object recordBeganCondition = new Object();
	/**
	 * Monitors that may have waiters; releaseAllLock wakes each of them on close, and send clears
	 * the list at the start of every round.
	 */
	private LinkedList<Object> lockList = new LinkedList<Object>();
	/**
	 * Set by RecordTask when the head is captured and reset by send and closeAllThread; while
	 * false, recorded samples are not passed to the parser.
	 */
	volatile boolean wavHeadFound = false;
	boolean wavTailFound = false;
	/**
	 * Both in milliseconds: mReadWavTimeout bounds the wait for the data head and for recording to
	 * start, mParseWavTimeout bounds native analysis in read().
	 */
	int mReadWavTimeout, mParseWavTimeout;

	private RecordTask recordTask = null;

	/**
	 * UP starts recording before playback, MIDDLE from the playback thread after AudioTrack.write
	 * returns, DOWN after write() sees playback return OK.
	 */
	PhonePrefer.RecordPositon recordPosition = PhonePrefer.defaultRecordPosition;// 录音位置
	boolean doWaitUtilRecordBegan = false;
	boolean advanceRecord = false;// 是否录音提前发声
	/**
	 * Multiplier on the minimum AudioRecord buffer size; overwritten from PhonePrefer and used at
	 * the next audioRecordInit.
	 */
	private int recordBufferVolume = 2; // 录音容量

	/**
	 * Serialises write() so one play-and-record cycle finishes setting up its threads before
	 * another starts.
	 */
	private Object writeLock = new Object();
	/**
	 * Each constructor call overwrites this field, so getInstance returns the instance built most
	 * recently.
	 */
	private static AudioDevice audioDevice = null;
	private State state = State.FINISHED;
	private PhonePrefer phonePreference = null;
	/**
	 * Size in bytes of one wrapped package; sendInQueues slices the wrapped data into chunks of
	 * this length.
	 */
	public static final int ENTIRE_PACKAGE_LEN = 72;
	private boolean hasApplyAudioParams = false; // 判断是否成功设置了相关的参数

	private Activity activity = null;

	private OnAudioDeviceChangedListener audioDeviceChangedlistener = null;

	/**
	 * Sets parse and read timeouts to 4000 and 3000 ms. On a new object hasApplyAudioParams is
	 * still false, so the preference from PhonePreferManager.getPhonePrefer(1) is always applied
	 * here.
	 */
	public AudioDevice() {
		setDefaultSyncTimeout();
		audioDevice = this;
		if (!hasApplyAudioParams) {
			setParams(PhonePreferManager
					.getPhonePrefer(1));
		}
	}
	/**
	 * Builds an instance only when none has been constructed yet.
	 */
	public static AudioDevice getInstance() {
		if (audioDevice == null) {
			audioDevice = new AudioDevice();
		}
		return audioDevice;
	}
	@Override
	public int open() {
		// Order matters: log path first, then track and recorder, then runFlag so later loops may
		// run. Always returns OK; a recorder that failed to initialise shows up later as
		// AUDIO_RECORD_NOT_INIT from write.
		setSdcardPath();
		innerOpen();
		runFlag = true;
		return OK;
	}

	/**
	 * One value serves as both the parse and the read timeout.
	 */
	public void setAsyncTimeout(int timeOut) {
		mParseWavTimeout = timeOut;
		mReadWavTimeout = timeOut;
	}

	public void setSyncTimeout(int parseTimeout, int readWaveTimeout) {
		mParseWavTimeout = parseTimeout;
		mReadWavTimeout = readWaveTimeout;
	}

	public void setDefaultSyncTimeout() {
		mParseWavTimeout = 4000;
		mReadWavTimeout = 3000;
	}

	/**
	 * The search runs only while the path is null; if it finds nothing, the native log path stays
	 * unset and the next open searches again.
	 */
	private void setSdcardPath() {
		// 设置文件保存路径
		if (null == Config.fileSaveDirPath) {
			Config.fileSaveDirPath = UsableSdcardScaner
					.lookForFileSaveDirPath();
			// 只有设置成功才会运行 要不就直接否掉写日志文件
			if (Config.fileSaveDirPath != null) {
				NativeAudioDataParser.setLogSavePath(Config.fileSaveDirPath);
			}
		}
	}

	/**
	 * Recreates the AudioTrack, waits for any earlier recording thread to end so two never read
	 * the microphone at once, then recreates the AudioRecord. Always returns 0;
	 * sendWithRetryAndCheck calls it before every attempt.
	 */
	public synchronized int innerOpen() {
		int ret = 0;
		O.d1(">> innerOpen");

		// 初始化音轨
		audioPlayInit();

		if (null != recordThread && recordThread.isAlive()) {
			O.d2("Record thread is alive ,so wait until it was killed!");
			try {
				recordThread.join();
				recordThread = null;
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		// 初始化录音设备
		audioRecordInit();
		O.d1(">> innerOpen over!");
		return ret;
	}

	/**
	 * 设置调试的级别
	 * 
	 * @param isPrint
	 *            一级日志开关
	 * @param isWriteToFile
	 *            二级日志开关
	 */
	public void setLogcat(boolean isPrint, boolean isWriteToFile) {
		// Config.DEBUG_2 also gates the hex dumps of sent and received data in send and interacte.
		Config.DEBUG_1 = isPrint;
		Config.DEBUG_2 = isWriteToFile;
		NativeAudioDataParser.setLogcat(isPrint, isWriteToFile);
	}

	/**
	 * Needs a PhonePrefer, which the constructor provides. A positive minVoiceVolume goes to
	 * setRandomVolume; zero or a negative value sets media volume to max.
	 */
	public void modifyVoiceVolume() {
		AudioVolumeModifier volumeSetting = AudioVolumeModifier.getDefault();
		if (volumeSetting == null) {
			// 当前手机系统版本太低、无法设置音量
			return;
		}
		int voiceVolume = phonePreference.minVoiceVolume;
		if (voiceVolume > 0) {
			volumeSetting.setRandomVolume(voiceVolume);
		} else {
			volumeSetting.setMediaVolumeToMax();
		}
	}

	/**
	 * 根据phonePrefer设置Audio参数
	 * 
	 * @param phonePrefer
	 */
	public void setParams(PhonePrefer phonePrefer) {
		// The listener runs before phonePreference is replaced, so getParams inside the callback
		// still returns the old preference.
		if (audioDeviceChangedlistener != null) {
			audioDeviceChangedlistener.onParamsChanged(phonePrefer);
		}
		this.phonePreference = phonePrefer;
		notifyParamsChanged();
		hasApplyAudioParams = true;
	}

	public PhonePrefer getParams() {
		return this.phonePreference;
	}

	/**
	 * Copies the recording options into fields, then pushes the analysis thresholds into the
	 * native parser; a new recordBufferVolume only takes effect at the next audioRecordInit.
	 */
	private void notifyParamsChanged() {

		
		recordPosition = phonePreference.recordPosition;
		doWaitUtilRecordBegan = phonePreference.doWaitUtilRecordBegan;
		recordBufferVolume = phonePreference.recordBufferVolume;
		advanceRecord = phonePreference.advanceRecord;

		NativeAudioDataParser.setAdapterParams(phonePreference.phoneName,
				phonePreference.isNeedConverseAnalasisWave,
				phonePreference.isNeedConverseOutputWave,
				phonePreference.headOneNumber, phonePreference.tailOneNumber,
				phonePreference.analysisAlgorithmId,
				phonePreference.minSampleNumOfWavOne,
				phonePreference.minSampleNumOfWavZero,
				phonePreference.minThresholdValueOfTopWave,
				phonePreference.maxThresholdValueOfBottomWave,
				phonePreference.minVoiceVolume,
				phonePreference.valueIfOnlyHalfWave,
				phonePreference.outputNumberOfZero,
				phonePreference.isNotNeedCalcInflectionPoint,
				phonePreference.maxSampleNumOfWavOne,
				phonePreference.maxSampleNumOfWavZero);
	}

	/**
	 * The reply to the last sent package becomes the first reply group passed to recvInQueues,
	 * which fetches any further groups. Returns the first failing flag, VOID_PACKAGE for an empty
	 * acknowledgement, or OK with the joined core data.
	 */
	public ReadResult interacte(int cmd, byte[] byteBuffer) {
		ReadResult result = sendInQueues(cmd, byteBuffer, null, activity);
		if (result.flag != OK) {
			return result;
		}

		if (result.flag == OK) {

			result = recvInQueues(result.data, null, activity);
			O.d1("##本轮交互返回码为:" + result.flag);
			if (result.data != null) {
				O.d1("##本轮接收到有效数据 总长度为:" + result.data.length);
				if (Config.DEBUG_2 && result.data != null && result.data.length >= 2) {
					String s = Utils.bytesToHexString(result.data);
					O.d2("##本轮接收到有效数据 内容为:" + s, "dataIO");
				}
			}

		}
		return result;
	}

	/**
	 * Returns null when there is no preference or no MCU command string; otherwise parses the hex
	 * string into bytes.
	 */
	public byte[] getSettingToChip() {
		byte[] buffer = null;
		if (phonePreference != null) {
			String cmdsToMCU = phonePreference.getCommandToMCU();
			if (cmdsToMCU != null) {
				buffer = Utils.parseHexBytesFromHexString(cmdsToMCU);
			}
		}
		return buffer;
	}

	/**
	 * 发送单个数据包并读取响应
	 * 
	 */
	@Override
	public synchronized ReadResult send(byte[] buffer) {
		// One play-and-listen round: wait out a previous recording thread, reset wavHeadFound,
		// play through write (which starts recording according to recordPosition), then read()
		// waits for the head and runs native analysis. Native audio data is cleared afterwards,
		// whatever read returned.
		O.d1(">> send start");
		// Drops the monitors of the previous round so releaseAllLock only wakes those of this
		// round.
		lockList.clear();
		if (recordThread != null && recordThread.isAlive()) {
			// 如果线程没有在while循环中挂起，这时再次打开录音线程，就会有两个录音线程同时跑的
			// 最终导致数据出错
			O.d2("Record thread is alive ,so wait until it was killed!");
			try {
				recordThread.join();
				recordThread = null;
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}

		int re = 0;
		ReadResult r = new ReadResult(OK, null);

		if (buffer == null) {
			
			O
					.d1("发送的数据输入有误，请检查，哥们!");
			return new ReadResult(INPUT_ERROR, null);
		}

		if (Config.DEBUG_2) {
			StringBuilder s = new StringBuilder();
			for (byte b : buffer) {
				s.append(String.format("%02x ", b));
			}

			O.d2("##单次发送数据 :" + s.toString(), "dataIO");
		}

		// Reset before playing so read() waits for a head captured in this round and not one left
		// from the previous round.
		wavHeadFound = false;
		re = write(buffer);
		if (re != OK) {
			return new ReadResult(re, null);
		}
		// 读取结果
		r = read();

		if (Config.DEBUG_2 && r != null && r.data != null) {
			StringBuilder s = new StringBuilder();
			for (byte b : r.data) {
				s.append(String.format("%02x ", b));
			}

			O.d2("##单次接受 结果:" + r.flag + " 接受到数据 :" + s.toString(),
					"dataIO");
		}

		// Skipped when write fails, because that path returns earlier.
		NativeAudioDataParser.clearAudioData();

		return r;
	}

	private State getState() {
		return this.state;
	}

	/**
	 * Stops threads first so RecordTask leaves its loop, wakes waiters, stops and releases track
	 * and recorder, then stops native analysis. Runs after every failed attempt in
	 * sendWithRetryAndCheck and from close.
	 */
	private synchronized int innerClose() {

		O.d1(">> innerClose");
		// 关闭线程
		closeAllThread();

		releaseAllLock();

		shutDownAudioTrack();
		shutDownAudioRecord();
		if (audioRecord != null) {
			audioRecord.release();
		}

		NativeAudioDataParser.stopAnalysis();

		O.d1(">> innerClose over!");
		return OK;
	}

	/**
	 * 释放所有在等待的锁
	 */
	private void releaseAllLock() {
		// notifyAll must be called while holding the monitor, hence the synchronized block for
		// each lock.
		for (Object lock : lockList) {
			synchronized (lock) {
				try {
					lock.notifyAll();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public int close() {
		// Cleared before closing so the send, receive and retry loops stop at their next check.
		runFlag = false;
		innerClose();
		return OK;
	}

	private void setUIContext(Activity activity) {
		activity = null;
		this.activity = activity;
	}

	public void setListener(OnAudioDeviceChangedListener listener) {
		this.audioDeviceChangedlistener = listener;
	}

	/**
	 * Wraps src with cmd, then sends the result in ENTIRE_PACKAGE_LEN slices through
	 * sendWithRetryAndCheck, stopping at the first non-OK result. The returned result is that of
	 * the last package sent, so its data is the device reply to it. Example: 144 wrapped bytes
	 * give sendTimes 2, sending bytes 0-71 then 72-143.
	 */
	private ReadResult sendInQueues(int cmd, byte[] src,
			OnAudioDeviceRunListener listener, Activity activity) {
		ReadResult result = null;
		int srcLen = 0;
		if (src != null) {
			srcLen = src.length;
		}
		byte[] data = NativeAudioDataParser.wrap(src, srcLen, cmd);

		int sendTimes = data.length / ENTIRE_PACKAGE_LEN;
		int times = 0;
		byte[] sendBuffer = new byte[ENTIRE_PACKAGE_LEN];
		do {
			// A zero-length wrap result gives sendTimes 0, but the do-while still runs once and
			// reports NO_INPUT here.
			if (data == null || data.length == 0) {
				result = new ReadResult(NO_INPUT, null);
				break;
			}

			System.arraycopy(data, ENTIRE_PACKAGE_LEN * times, sendBuffer, 0,
					ENTIRE_PACKAGE_LEN);
			// 发送一个包 在核心层有重发机制 不用再重发
			result = sendWithRetryAndCheck(sendBuffer, listener, activity);
			if (result == null || result.flag != OK) {
				break;
			}
			times++;
		} while (times < sendTimes && runFlag);

		// Covers a stop that left no result at all.
		if (!runFlag && result == null) {
			result = new ReadResult(INTERRPUTED, null);
		}
		return result;
	}

	/**
	 * Polls with CMD_NORMAL_REQUEST packages, appending each reply's core data to a 1024-byte
	 * buffer until the current group id reaches the total group count.
	 */
	public ReadResult recvInQueues(OnAudioDeviceRunListener listener,
			Activity activity) {
		ReadResult readResult = new ReadResult(OK, null);
		ByteBuffer bb = ByteBuffer.allocate(1024);
		bb.clear();

		PosPackageHelper posPackageHelper = new PosPackageHelper();
		do {
			ReadResult r = sendInQueues(CMD_NORMAL_REQUEST, null, listener,
					activity);
			if (r.flag != OK) {
				readResult = r;
				break;
			}
			// The reply data of the polling package is parsed as the next reply group.
			posPackageHelper.setRawPackageData(r.data);
			byte entireGroupNum = posPackageHelper.getEntireGroupNumber();
			byte curGroupNum = posPackageHelper.getCurrentGroupId();
			int innerDataLen = posPackageHelper.getCoreDataLength();
			if (innerDataLen != 0) {
				int r1 = posPackageHelper.getCoreData(bb);
				if (r1 < 0) {
					readResult.flag = PROTOCAL_ERR;
					return readResult;
				}
			}
			// Example: with 3 groups, replies with current id 1 and 2 loop again and id 3 ends the
			// loop; flip then copies the bytes written so far.
			if (entireGroupNum <= curGroupNum) {
				readResult.data = new byte[bb.position()];
				bb.flip();
				bb.get(readResult.data);
				break;
			}
		} while (runFlag);
		// Checked after the loop, so a close that lands right after the last group still replaces
		// the gathered data with INTERRPUTED.
		if (!runFlag)
			readResult = new ReadResult(INTERRPUTED, null);
		return readResult;
	}

	/**
	 * 从第一个接收到的数据包开始，接收剩余的分组数据
	 * 
	 * @param firstPackageRecvData
	 *            第一个接收到的数据包
	 * @param listener
	 * @param activity
	 * @return
	 */
	private ReadResult recvInQueues(byte[] firstPackageRecvData,
			OnAudioDeviceRunListener listener, Activity activity) {

		// Rejects unqualified packages with CHECK_FAILED, maps zero groups with CMD_RECEIVE_OK to
		// VOID_PACKAGE, returns a single group's data directly, and otherwise requests further
		// groups until the last one arrives.
		ReadResult readResult = new ReadResult(OK, null);

		int entireDataLen = 0;
		byte leftGroupNum = 0;
		PosPackageHelper posPackageHelper = new PosPackageHelper(
				firstPackageRecvData);
		ByteBuffer bb = ByteBuffer.allocate(1024);
		bb.clear();

		if (!posPackageHelper.isQualified()) {
			readResult.flag = CHECK_FAILED;
			return readResult;
		}

		if (posPackageHelper.getEntireGroupNumber() == 0
				&& posPackageHelper.getCommandCode() == CMD_RECEIVE_OK) {
			readResult.flag = VOID_PACKAGE;
			readResult.data = null;
			return readResult;
		}
		
		// A single-group reply must carry core data; a length of zero is PROTOCAL_ERR.
		if (posPackageHelper.getEntireGroupNumber() == 1) {
			int len=posPackageHelper.getCoreDataLength();
			if( len> 0){
				int r=posPackageHelper.getCoreData(bb);
				if(r<0){
					readResult.flag = PROTOCAL_ERR;
					return readResult;
				}
				readResult.data = new byte[bb.position()];
				bb.flip();
				bb.get(readResult.data);
				return readResult;
			}else{
				readResult.flag = PROTOCAL_ERR;
				return readResult;
			}
			
		}
		do {
			byte entireGroupNum = posPackageHelper.getEntireGroupNumber();
			byte curGroupNum = posPackageHelper.getCurrentGroupId();
			int innerDataLen = posPackageHelper.getCoreDataLength();
			entireDataLen += innerDataLen;
			// A zero-length group adds nothing but still counts toward the group sequence; a
			// negative length is PROTOCAL_ERR.
			if (innerDataLen > 0) {
				int r = posPackageHelper.getCoreData(bb);
				if (r < 0) {
					readResult.flag = PROTOCAL_ERR;
					return readResult;
				}

			} else if (innerDataLen < 0) {
				readResult.flag = PROTOCAL_ERR;
				return readResult;
			}
			if (entireGroupNum <= curGroupNum) {
				readResult.data = new byte[bb.position()];
				bb.flip();
				bb.get(readResult.data);
				break;
			} else {
				// Requests the next group; its reply is the package examined on the next pass.
				ReadResult r = sendInQueues(CMD_NORMAL_REQUEST, null, listener,
						activity);
				if (r.flag != OK) {
					readResult = r;
					break;
				}
				posPackageHelper.setRawPackageData(r.data);
			}

		} while (runFlag);
		// As in the public overload, a stop after the final group still yields INTERRPUTED.
		if (!runFlag)
			readResult = new ReadResult(INTERRPUTED, null);

		return readResult;
	}

	/**
	 * 发送包 带有安全检测机制
	 * 
	 * @return
	 */
	private ReadResult sendWithRetryAndCheck(byte[] sendBuffer,
			OnAudioDeviceRunListener listener, Activity activity) {
		// Up to three attempts, each reopening the devices and running send. A qualified reply
		// that neither asks for a resend nor carries CMD_NORMAL_REQUEST ends the loop; a resend
		// request retries the same buffer with DEVICE_RECV_ERR, and a failed check sets
		// CHECK_FAILED. After three failures the last flag is returned.
		ReadResult result = null;
		final int RETRY_TIMES = 3;
		int time = 0;
		while (time < RETRY_TIMES && runFlag) {

			// Needed because each failed attempt ends with innerClose.
			innerOpen();

			result = send(sendBuffer);

			PosPackageHelper packageHelper = new PosPackageHelper();
			packageHelper.setRawPackageData(result.data);
			O.d1("sendWithRetryAndCheck(): the return flag of send mission:"
					+ result.flag, "dataIO");
			if (result.flag == OK && packageHelper.isQualified()) {
				// 如果数据包经过解析和核对 是合格的话，是否需要重发交给下一层来处理
				if (packageHelper.isRequireResend()) {
					time++;
					// 如果主控要求重发 那就循环
					result.flag = DEVICE_RECV_ERR;
				} else {
					if (packageHelper.getCommandCode() == CMD_NORMAL_REQUEST) {
						result.flag = MUST_NOT_CMD_NORMAL_REQUEST;
						time++;

					} else {
						// Success leaves before innerClose, so track and recorder stay open after
						// a successful attempt.
						break;
					}
				}
			} else {
				// Counts as an attempt; the next one sends a freshly wrapped CMD_RESEND package
				// instead of the original data.
				time++;
				result.flag = CHECK_FAILED;
				// 将命令改为重发
				sendBuffer = NativeAudioDataParser.wrap(null, 0, CMD_RESEND);
			}
			O.d1(
					"sendWithRetryAndCheck(): the error flag after checked:"
							+ result.flag, "dataIO");
			innerClose();
		}
		// If runFlag was already false, no attempt ran and result is still null.
		if (!runFlag && result == null) {
			result = new ReadResult(INTERRPUTED, null);
		}
		O.d1(
				"sendWithRetryAndCheck(): the return flag of sendWithRetryAndCheck mission:"
						+ result.flag, "dataIO");
		return result;
	}

	/**
	 * Plays the buffer and records during the same round.
	 */
	private int write(byte[] buffer) {
		return write(buffer, true);
	}

	/**
	 * 将一个数组的字节转换为声音 并且从音轨输出
	 * 
	 * @param buffer
	 *            - 要转换为声音输出的字节数组
	 * @param isRecordOpen
	 *            - 是否同时开启录音
	 * @return 播放结果码，0 表示成功
	 */
	private int write(byte[] buffer, boolean isRecordOpen) {
		// Ends any previous recording, checks both audio objects, starts recording before or after
		// playback according to recordPosition, and plays on a group thread. Returns OK, an init
		// error code or INTERRPUTED.
		int ret = 0;
		// 锁 避免过快的交替调用 导致在释放这段互斥代码块
		synchronized (writeLock) {
			// 每一次输出之前 都先结束录音 不然 可能在输出的过程中
			// wavHeadFound等标志并没有一个明确的初始化 会导致数据出错
			closeAllThread();
			// The recorder is not recreated here; an uninitialised recorder ends the round with
			// AUDIO_RECORD_NOT_INIT.
			if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
				return AUDIO_RECORD_NOT_INIT;
			}

			// The track gets one rebuild; a second failure returns AUDIO_TRACK_NOT_INIT.
			if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
				audioPlayInit();

				if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
					return AUDIO_TRACK_NOT_INIT;
				}

			}

			if (isRecordOpen && recordPosition == PhonePrefer.RecordPositon.UP) {
				// 开始录音
				recordStart();
				// Waits until RecordTask's fourth read notifies, or until mReadWavTimeout passes.
				if (doWaitUtilRecordBegan) {
					synchronized (recordBeganCondition) {
						try {
							lockList.add(recordBeganCondition);
							recordBeganCondition.wait(mReadWavTimeout);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Adds a fixed 1 s between starting recording and starting playback.
				if (advanceRecord) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			O.d1("开始播放音频");
			// Playback runs on a thread in the group so closeAllThread can interrupt it; get()
			// blocks until it finishes.
			FutureTask<Integer> trackPlay = new FutureTask<Integer>(
					new TrackPlay(buffer));
			trackPlayThread = new Thread(threadGroup, trackPlay);
			trackPlayThread.start();

			try {
				ret = trackPlay.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
				ret = INTERRPUTED;
			} catch (ExecutionException e) {
				e.printStackTrace();
				ret = INTERRPUTED;
			}
			O.d1("播放音频结束 ret:" + ret);
			// DOWN only starts recording when playback returned OK.
			if (ret == OK && isRecordOpen && recordPosition == PhonePrefer.RecordPositon.DOWN) {
				// 开始录音
				recordStart();
			}
		}
		return ret;
	}

	/**
	 * Converts the bytes to PCM with the native generator, pads them to playBufSize, plays them in
	 * stream mode, then starts recording when recordPosition is MIDDLE.
	 */
	class TrackPlay implements Callable<Integer> {

		private byte[] buffer = null;

		public TrackPlay(byte[] buf) {
			buffer = buf;
		}

		@Override
		public Integer call() throws Exception {
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

			int ret = 0;
			// 将输入的数据转化为PCM
			short[] rsrcTemp = NativeAudioDataParser.generateAudioData(buffer,
					buffer.length);

			int entireAudioDataLength = rsrcTemp.length;

			short[] rsrcFinal = rsrcTemp;
			// Example: 3000 generated samples with playBufSize 14112 make rsrcFinal a 14112-length
			// copy, so at least one full buffer is written.
			if (entireAudioDataLength < playBufSize) {
				O
						.d2("实际解析的数据长度：" + entireAudioDataLength
								+ " 而音频最小缓冲区为:" + playBufSize);
				rsrcFinal = Utils.copyOf(rsrcTemp, playBufSize);
			}

			audioTrack.play();
			ret = audioTrack.write(rsrcFinal, 0, rsrcFinal.length);

			Utils.oldTime = SystemClock.elapsedRealtime();
			O.d2("将音频输出数据通过audioTrack写出结束！返回值:"
					+ ret);

			csvFileSaver.close();
			O.d2("播放总数据量:" + rsrcFinal.length);
			int playbackPosition = audioTrack.getPlaybackHeadPosition();

			O.d2("播放到：" + playbackPosition);

			if (recordPosition == PhonePrefer.RecordPositon.MIDDLE) {
				// 开始录音
				recordStart();
			}
			// Returns OK whatever audioTrack.write reported. Only an exception from call reaches
			// write() as an error, which it turns into INTERRPUTED.
			return OK;

		}

	}

	@SuppressWarnings("deprecation")
	class RecordTask implements Runnable {
		public RecordTask() {
		}

		@Override
		public void run() {
			// Reads the microphone in recBufSize chunks while recordingFlag holds, signals on the
			// fourth read that recording began, finds the head, then passes samples from the head
			// onward to the native parser.
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			setIsRecording(true);

			int counter = 0;
			int currentLength = 0;
			int readCounter = 0;

			short[] buffer = new short[recBufSize];
			// Clears the native buffer so only this round's samples are analysed.
			NativeAudioDataParser.clearAudioData();
			audioRecord.startRecording();
			O.d1("进入录音线程");
			try {
				while (recordingFlag) {
					currentLength = audioRecord.read(buffer, 0, recBufSize);
					long readTime = SystemClock.elapsedRealtime();
					readCounter++;

					if (currentLength > 0) {

						// Rechecked after the blocking read, since closeAllThread may clear the
						// flag while the read waits.
						if (!recordingFlag) {
							break;
						}
						// 当读取录音计数器等于4的时候 录音准时开始了 好执行下一个功能
						if (readCounter == 4 && doWaitUtilRecordBegan
								&& recordPosition == PhonePrefer.RecordPositon.UP) {
							// 如果这时，前端等待录音开始并不在等待状态。
							// 所以要加锁
							O.d2("录音正式开始了!");
							synchronized (recordBeganCondition) {
								try {
									recordBeganCondition.notifyAll();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						if (currentLength < 0) {
							continue;
						}

						// Saves every read, including those before the head is found.
						if (Config.isNeedWritePCMFile) {
							if (currentLength > 0) {
								short[] tmp = new short[currentLength];
								System
										.arraycopy(buffer, 0, tmp, 0,
												currentLength);
								pcmFileSaver.save(tmp);
							}
						}

						int dataHeadFoundRet = 0;
						// Example: a head at index 40 in a 1024-sample read passes samples 40 to
						// 1023 (984); later reads keep dataHeadFoundRet at 0 and pass the whole
						// read.
						if (!wavHeadFound) {
							dataHeadFoundRet = findWavHead(buffer,
									currentLength);
							if (dataHeadFoundRet < 0) {
								continue;
							} else {
								wavHeadFound = true;
								O.d1("有效波形头已经捕获到！");
							}
						}

						// counter limits the notify to the first read after the head is found.
						if (counter == 0 && wavHeadFound) {
							counter++;
							if (counter == 1) {
								// 当找到第一次捕捉到有效数据头的时候 唤醒等待的读数据的那条线程
								// 通知它 可以读有效数据了
								synchronized (wavHeadFoundCondition) {
									try {
										wavHeadFoundCondition.notify();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}

						// 等头找到之后才录数据
						int newBufferLength = 0;
						short[] bufferReadResult = null;
						if (wavHeadFound) {
							// 加入到音频数组中去 准备分解
							newBufferLength = currentLength
									- dataHeadFoundRet;
							bufferReadResult = new short[newBufferLength];
							System.arraycopy(buffer, dataHeadFoundRet,
									bufferReadResult, 0, newBufferLength);

						}
						NativeAudioDataParser.addAudioData(bufferReadResult,
								bufferReadResult.length);

					} // if

				} // while
			} catch (Exception e) {
				e.printStackTrace();
				// Wakes a read() waiting for the head so it re-checks wavHeadFound instead of
				// waiting out the timeout.
				synchronized (wavHeadFoundCondition) {
					try {
						wavHeadFoundCondition.notify();
					} catch (Exception ex) {

						e.printStackTrace();
					}
				}
				O.d2("found exception when closing record thread");
			}

			// 关闭录音设备
			if (null != audioRecord) {
				// Stops the recorder when the loop ends; release is left to innerClose or
				// audioRecordInit.
				shutDownAudioRecord();
			}

			String fClosedInfo = "!录音线程结束了  各条件位: isRecording:" + recordingFlag
					+ " wavTailFound:" + wavTailFound;
			O.d2(fClosedInfo);
			pcmFileSaver.close();
		}

	}

	/**
	 * Runs native analysis on a group thread; read() bounds it with mParseWavTimeout and
	 * closeAllThread interrupts it.
	 */
	class ParseAudioData implements Callable<ReadResult> {
		public ByteBuffer byteBuffer = null;
		public int step = 1;
		public static final int CAPTURE_HEAD_ONE = 0x01;
		public static final int CAPTURE_HEAD_ZERO = 0x02;
		public static final int RECV_TEXT_AND_CAPTURE_NAIL = 0x03;
		RecordTask recordTask = null;

		public ParseAudioData(RecordTask recordTask) {

			this.recordTask = recordTask;
		}

		@Override
		public ReadResult call() throws Exception {

			if (Config.isNeedWriteParseLogToFile && Config.writeBin != null) {
				Config.writeBin.toString();
			}

			return NativeAudioDataParser.startAnalysis();
		}
	}

	private void recordStart() {
		// The PCM file is created before the thread starts so RecordTask can save into it.
		Utils.oldTime = SystemClock.elapsedRealtime();
		pcmFileSaver.create();

		recordTask = new RecordTask();
		recordThread = new Thread(threadGroup, recordTask);
		recordThread.start();
	}

	/**
	 * Takes effect at the next audioRecordInit, which innerOpen runs.
	 */
	public void setRecordFrequency(int frequency) {
		this.recordFrequency = frequency;
	}

	/**
	 * 播放初始化
	 */
	private void audioPlayInit() {
		// 将AudioTrack对象释放
		shutDownAudioTrack();
		// Releases the old track first, then builds a 44100 Hz mono 16-bit stream track with four
		// times the minimum buffer.
		playBufSize = AudioTrack.getMinBufferSize(frequency,
				channelConfiguration, audioEncoding);
		O.d2("最小播放缓冲区为:" + playBufSize);

		playBufSize = playBufSize * 4;

		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency,
				channelConfiguration, audioEncoding, playBufSize,
				AudioTrack.MODE_STREAM);

		audioTrack.flush();
	}

	/**
	 * 录音初始化
	 */
	private void audioRecordInit() {

		// Three tries, each releasing the previous recorder and recomputing the buffer; if all
		// fail, audioRecord remains an uninitialised object.
		for (int retryTime = 0; retryTime < 3; retryTime++) {
			if (audioRecord != null) {
				audioRecord.release();
				audioRecord = null;
			}

			recBufSize = AudioRecord.getMinBufferSize(recordFrequency,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, audioEncoding);
			O.d2("最小录音缓冲区为:" + recBufSize);
			recBufSize = recBufSize * recordBufferVolume;
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					recordFrequency, recordChannelConfiguration, audioEncoding,
					recBufSize);

			if (null != audioRecord
					&& audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				break;
			}

		}
	}

	/**
	 * 读取响应的正确结束返回body的数据
	 * 
	 * @return 读取结果
	 */
	private ReadResult read() {
		// Waits up to mReadWavTimeout for the head and returns READ_WAV_TIMEOUT if it is still
		// missing; otherwise runs ParseAudioData with mParseWavTimeout, cancelling with
		// PARSE_TIMEOUT. Every path after the runFlag check stops the threads, so the round's
		// recording ends here.
		ReadResult readResult = null;
		O.d1("等待有效数据头捕获");

		if (!runFlag) {
			return new ReadResult(INTERRPUTED, null);
		}
		// A head captured before read starts skips the wait.
		if (!wavHeadFound) {
			synchronized (wavHeadFoundCondition) {
				try {
					wavHeadFoundCondition.wait(mReadWavTimeout);
					// 记住当前
					lockList.add(wavHeadFoundCondition);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		// Rechecked after waking, since a timeout or an exception wakeup arrives here with the
		// flag still false.
		if (!wavHeadFound) {
			O.d1("在" + mReadWavTimeout + "内未能独到有效数据头，读取数据超时了！");
			closeAllThread();
			return new ReadResult(READ_WAV_TIMEOUT, null);
		}

		O.d1("音频解析开始");

		// 转换OK 那么进行解析
		FutureTask<ReadResult> f = new FutureTask<ReadResult>(
				new ParseAudioData(recordTask));
		parseAudioDataThread = new Thread(threadGroup, f);
		parseAudioDataThread.start();

		try {
			readResult = f.get(mParseWavTimeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			readResult = new ReadResult(INTERRPUTED, null);
		} catch (ExecutionException e) {
			e.printStackTrace();
			readResult = new ReadResult(INTERRPUTED, null);
		} catch (TimeoutException e) {
			e.printStackTrace();
			// Cancelling interrupts the parse thread; closeAllThread then stops native analysis
			// and recording.
			f.cancel(true);
			closeAllThread();
			return new ReadResult(PARSE_TIMEOUT, null);
		}

		closeAllThread();

		O.d1("音频解析结束  isRecording:" + recordingFlag);

		return readResult;
	}

	/**
	 * 关闭所有读取的任务线程
	 */
	private void closeAllThread() {

		// Clears both flags first, then, if any group thread is alive, stops native analysis and
		// interrupts the group. It does not join, so RecordTask ends after its current read
		// returns.
		setIsRecording(false);
		wavHeadFound = false;
		if (0 != threadGroup.activeCount()) {
			O.d2("读取线程组有线程运行，将结束之");
			// 释放静态数据
			NativeAudioDataParser.stopAnalysis();

			threadGroup.interrupt();

		} else {
			O.d2("读取线程组无线程运行中");
		}
	}

	private void setIsRecording(boolean isRecording) {
		O.d2("The flag 'isRecording' was changed from " + recordingFlag
				+ " to " + isRecording);
		recordingFlag = isRecording;
	}

	/**
	 * 关闭音轨设备
	 */
	private void shutDownAudioTrack() {
		// Only an initialised track is touched; release still runs if flush or stop throws.
		if (audioTrack != null
				&& audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {

			try {
				audioTrack.flush();
				audioTrack.stop();
				audioTrack.release();
			} catch (Exception e) {
				audioTrack.release();
				e.printStackTrace();
			}

		}
	}

	/**
	 * 每隔20个采样点查找幅度达到阈值的有效数据头
	 * 
	 * @param src
	 * @param length
	 * @return -1 代表没找到数据头, >= 0 代表数据头所在的位置
	 */
	private int findWavHead(short[] src, int length) {
		// Checks every 20th sample and returns the first index whose magnitude reaches
		// minThresholdValueOfTopWave, or -1. Example: threshold 5000, src[0]=100, src[20]=6000
		// returns 20; a peak only at index 7 is not seen.
		boolean dataHeadFound = false;
		int i = 0;

		for (; i < length; i += 20)
		{

			if (Math.abs(src[i]) >= phonePreference.minThresholdValueOfTopWave) {
				dataHeadFound = true;
				break;
			}
		} // for

		if (!dataHeadFound) {
			return -1;
		}

		return i;
	}

	/**
	 * 关闭录音设备
	 */
	private void shutDownAudioRecord() {
		// Stops only a recorder that is recording; release happens in innerClose or
		// audioRecordInit.
		if (audioRecord != null
				&& audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			try {
				audioRecord.stop();
			} catch (Exception e) {

				e.printStackTrace();
			}

		}
	}

	/**
	 * The state field is initialised to FINISHED and not reassigned here.
	 */
	public enum State {
		FINISHED, RUNNING
	}

	/**
	 * Every call site here passes null for this listener type.
	 */
	class OnAudioDeviceRunListener {
		public void onOpen() {
			
		}
	}


}
