/*
 * Drives a Bluetooth blood-pressure cuff: it builds command byte arrays, sends them through a
 * BpProtocol wrapped around the BpReaderThread, and reads each reply from that protocol's payload
 * field after sendPacket returns. Incoming frames reach Analysis in two ways: through
 * doSomething's polling loop, or through msgByte callbacks from the reader thread's subject, which
 * only act while a measurement started by startMeasure is running. Analysis dispatches on the
 * frame's second byte, updates public state such as pressure, results, errors and angle, and
 * forwards each event to observers of controlSubject. A finished measurement is also stored as a
 * BloodPressureRecord in the local database and handed to DataUploader. Login runs on a separate
 * thread and reports its result code to a handler, with busy marking the attempt.
 */
package brivaza.androidnin1.bluetooth.BP;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;

import brivaza.androidnin1.http.AuthClient;
import brivaza.androidnin1.bluetooth.BPObserver.BPSubject;
import brivaza.androidnin1.bluetooth.BPObserver.BrivazaMsgObserver;
import brivaza.androidnin1.model.BloodPressureRecord;
import brivaza.androidnin1.model.DataUploader;
import brivaza.androidnin1.model.DatabaseHelper;
import brivaza.androidnin1.model.XxteaCipher;

import org.json.JSONArray;
import org.json.JSONObject;

public class BluetoothControlForBP implements BrivazaMsgObserver
{
	public BPSubject controlSubject;
	public BpProtocol commBlueTooth;//解析类
	public int barreryLevelPercent = 0;//电量
	public int offlineDataNum = 0;//离线数据个数
	public boolean heartBeat = false;//心跳包
	public boolean backToZeroING = false;//正在置0
	public boolean backToZeroOK = false;//置0完成
	/**
	 * Holds bytes 2 and 3 of the frame that ends zeroing; it is set together with backToZeroOK.
	 */
	public byte[] zero = new byte[2];//置0时间
	public boolean isSocketThreadAlive;
	public int pressureData;
	public boolean measureDataEnable = false;
	public int[] measureData;
	public boolean measureResultEnable = false;
	public int[] measureResult;
	public LinkedList XiaoBoData;
	/**
	 * Collects raw waveform bytes from pulse frames once pulseStarted is set. iterXiaoBo is the
	 * next write index, and bytes beyond 2048 are dropped until startMeasure resets the index to
	 * 0.
	 */
	public byte[] xiaoBo = new byte[2048];
	public int iterXiaoBo = 0;
	/**
	 * Latches true the first time a pulse-frame sample exceeds 20, and stays true until
	 * startMeasure clears it.
	 */
	boolean pulseStarted = false;
	public boolean interruptRequire = false;//设备要求停止测量
	public boolean isoffLinedata = false;
	public boolean offLinedata = false;
	public boolean isbacktoConnect = false;
	public boolean backtoConnect = false;
	public byte errorNum;
	public String errorMsg = null;
	public boolean isAngleOK;
	/**
	 * These differ only in the third byte; angleIsOk sends ANGLE_YES unchanged.
	 */
	public static byte[] ANGLE_NO = { -95, 58, 85, 0, 0 };
	public static byte[] ANGLE_YES = { -95, 58, 0, 0, 0 };
	/**
	 * Static, so the side and classification from the last angle frame are shared by every
	 * instance.
	 */
	public static boolean isLeft = false;
	public static int angle_Value = 0;
	/**
	 * Analysis stores these in angle_Value, but it passes differently numbered codes to
	 * notifyObserverAngle.
	 */
	public static final int angle_biger = 1;
	public static final int angle_smaller = 2;
	public static final int angle_ok = 3;
	String appKey;
	Context context;
	private BpReaderThread session;
	/**
	 * Set by authorize while a login runs and reset by clearBusy.
	 */
	boolean busy = false;
	Handler handler = new ControlMessageHandler(this);
	/**
	 * Gates msgByte: reader-thread frames are processed only between an acknowledged startMeasure
	 * and a result, an error, a stop request or an acknowledged InterruptMeasure.
	 */
	boolean measuring = false;

	/**
	 * Registers this object with the reader thread's msgSubject so that msgByte and msgErr are
	 * called for it, and creates controlSubject, which carries every parsed event to observers.
	 * appKey becomes the user name on stored records and the key for uploads.
	 */
	public BluetoothControlForBP(String appKey,Context context,
			BpReaderThread readerThread){
		this.appKey=appKey;
		this.context=context;
		this.session = readerThread;
		this.commBlueTooth = new BpProtocol(readerThread);
		this.session.msgSubject.attach(this);
		controlSubject = new BPSubject();
	}
	
	/**
	 * 得到设备软件、硬件等相关信息
	 */
	public String getIDPSInfo()
	{
		// Sends the two-byte info request and returns the whole reply as uppercase hex, or null if
		// no reply payload is present.
		byte[] command = new byte[2];
		command[0] = -95;
		command[1] = -15;
		this.commBlueTooth.sendPacket(command);

		if (this.commBlueTooth.payload != null) {
			return Bytes2HexString(
					this.commBlueTooth.payload,
					this.commBlueTooth.payload.length);
		}
		return null;
	}
	
	//设备身份识别
		public boolean IdentifyDevice()
		{

			// Challenge-response exchange: a random 16-byte challenge goes out, and the device
			// answers with three 16-byte blocks. The second block must decrypt back to the
			// challenge, and the decrypted third block is sent back as proof. Returns true only
			// when the final reply's second byte is -3; a missing, short or different reply gives
			// false.
			byte[] challenge = new byte[16];
			byte[] challengeBlock = new byte[16];
			byte[] keyBlock = new byte[16];
			byte[] proofBlock = new byte[16];
			byte[] deviceKey = new byte[16];//设备认证密钥
			new SecureRandom().nextBytes(challenge);
			// Negates each negative random byte before the challenge is sent.
			for (int i = 0; i < 16; i++)
			{
				if (challenge[i] < 0)
					challenge[i] = (byte)(0 - challenge[i]);

			}
			// The challenge is reversed before sending, and each received block is reversed before
			// decryption.
			byte[] outgoing = this.commBlueTooth.reverseBlocks(challenge);

			byte[] challengeCommand = new byte[18];
			challengeCommand[0] = -95;
			challengeCommand[1] = -6;
			for (int i = 0; i < 16; i++)
			{
				challengeCommand[(i + 2)] = outgoing[i];

			}
			this.commBlueTooth.sendPacket(challengeCommand);

			byte[] response = this.commBlueTooth.payload;
			// At least 50 bytes are needed, because the three blocks sit at offsets 2, 18 and 34
			// and the last ends at index 49.
			if (response == null || response.length < 50)
				return false;
			if (!response.equals(""))
			{
				for (int i = 0; i < 16; i++)
				{
					keyBlock[i] = response[(i + 2)];
					challengeBlock[i] = response[(i + 18)];
					proofBlock[i] = response[(i + 34)];
				}
			}
			byte[] reversedKeyBlock = this.commBlueTooth.reverseBlocks(keyBlock);
			// The first block, decrypted with deviceKey, yields the key used for the other two
			// blocks.
			byte[] sessionKey = XxteaCipher.decrypt(reversedKeyBlock, deviceKey);

			byte[] reversed = this.commBlueTooth.reverseBlocks(challengeBlock);
			byte[] decrypted = XxteaCipher.decrypt(reversed, sessionKey);

			// The device has to return the original challenge inside the second block; a mismatch
			// ends identification.
			if (!this.commBlueTooth.compareBlocks(challenge, decrypted, 16))
				return false;
			reversed = this.commBlueTooth.reverseBlocks(proofBlock);
			decrypted = XxteaCipher.decrypt(reversed, sessionKey);

			// The decrypted third block is reversed again and placed after the two command bytes.
			outgoing = this.commBlueTooth.reverseBlocks(decrypted);
			byte[] proofCommand = new byte[18];
			proofCommand[0] = -95;
			proofCommand[1] = -4;
			for (int i = 0; i < 16; i++)
			{
				proofCommand[(i + 2)] = outgoing[i];
			}
			this.commBlueTooth.sendPacket(proofCommand);
			byte[] b = this.commBlueTooth.payload;

			if (b == null || b.length < 2 || b.equals("")){
				return false;
			}
			else if (b[1] == -3)
				return true;
			else if (b[1] == -2)
				return false;			
			else{
				return false;
			}
		}
	
	//电量
	public boolean getBatteryLevel()
	{
		// barreryLevelPercent becomes -1 when no reply arrives. It takes the reported value when
		// the reply echoes byte 32 and carries 0 to 100, and becomes 0 otherwise. Only the middle
		// case returns true; for example, the reply {-95, 32, 75} gives 75.
		byte[] command = new byte[5];
		command[0] = -95;
		command[1] = 32;
		this.commBlueTooth.sendPacket(command);
		byte[] response = this.commBlueTooth.payload;
		if (response == null)
		{
			this.barreryLevelPercent = -1;
			return false;
		}
		if ((response.length > 2) && (response[1] == 32) && ((response[2] >= 0) && (response[2] <= 100)))
		{
			this.barreryLevelPercent = response[2];
			return true;
		}
		this.barreryLevelPercent = 0;
		return false;
	}
	//空中接收或者断开离线数据，保持实时性
	public boolean isOffLineData(int mode)
	{
		// Mode 1 sends the command with third byte 85, and mode 2 sends it with third byte 0. Any
		// other mode sends nothing and so returns false. True means only that a reply payload
		// exists, not what it said.
		byte[] onCommand = new byte[5];
		onCommand[0] = -95;
		onCommand[1] = 36;
		onCommand[2] = 85;

		byte[] offCommand = new byte[5];
		offCommand[0] = -95;
		offCommand[1] = 36;
		byte[] response = null;

		switch (mode)
		{
		case 1:
			this.commBlueTooth.sendPacket(onCommand);
			response = this.commBlueTooth.payload;
			break;
		case 2:
			this.commBlueTooth.sendPacket(offCommand);
			response = this.commBlueTooth.payload;
			break;
		default:
			break;
		}
		if (response == null){
			return false;
		}else{
			return true;
		}
	}
	
	//离线数据数量请求
	public int getOffLineDataNum()
	{
		// Returns the fourth reply byte read as unsigned (0 to 255), or -1 when the reply is
		// missing or shorter than four bytes.
		byte[] command = new byte[5];
		command[0] = -95;
		command[1] = 64;
		command[2] = 1;
		this.commBlueTooth.sendPacket(command);
		byte[] response = this.commBlueTooth.payload;
		if (response != null && response.length > 3)
			return 0xFF & response[3];
		return -1;
	}
	
	//要求离线数据
	public String getOffLineData()
	{

		byte[] command = new byte[5];
		command[0] = -95;
		command[1] = 65;
		command[2] = 1;
		
		this.commBlueTooth.sendPacket(command);

		byte[] response = this.commBlueTooth.payload;
		if (response == null || response.length < 4)
			return null;
		// Drops the first four reply bytes and parses the rest as 8-byte records under the key
		// bplinedata. A reply of exactly four bytes yields an empty array.
		byte[] datas = new byte[response.length - 4];
		for (int i = 4; i < response.length; i++)
		{
			datas[(i - 4)] = response[i];
		}
		return changeBpofflineByteArray2Json("bplinedata", datas);
	}
	
	//同步时间并查询设备状态
	public boolean FunctionInfo(int mode)
	{
		// Sends the phone's local time as one byte each: year minus 2000, month 1 to 12, day,
		// hour, minute and second.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());
		int year = calendar.get(Calendar.YEAR) - 2000;
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);

		byte[] date = { -95, 33, (byte) year, (byte) month, (byte) day, (byte) hour,
				(byte) minute, (byte) seconds };
		this.commBlueTooth.sendPacket(date);
		byte[] response = this.commBlueTooth.payload;

		// Any reply counts as success. Mode 1 sets the flags from the reply, modes 2 and 3 only
		// reset the four flags, and other modes leave them unchanged.
		if (response != null)
		{
			switch (mode)
			{
			case 1:
				applyStatusFlags(response, 1);
				break;
			case 2:
				applyStatusFlags(response, 2);
				break;
			case 3:
				applyStatusFlags(response, 3);
				break;
			default:
				break;
			}
			return true;
		} else {
			return false;
		}
	}
	
	//离线测量功能设置
	public boolean OfflineMeasureSetting(boolean on)
	{
		// 85 turns the setting on and 0 turns it off, the same third-byte values isOffLineData
		// uses with byte 36.
		int i = on ? 85 : 0;
		byte[] command = new byte[5];
		command[0] = -95;
		command[1] = 36;
		command[2] = ((byte)i);

		// acknowledged is cleared first so that a leftover acknowledgement from an earlier command
		// is not returned as this one's.
		this.commBlueTooth.acknowledged = false;
		this.commBlueTooth.sendPacket(command);
		return this.commBlueTooth.acknowledged;
	}
	
	//关闭开启自动重连功能
	public boolean BluetoothAutoReconnectSetting(boolean on)
	{
		int i = on ? 85 : 0;
		byte[] command = new byte[5];
		command[0] = -95;
		command[1] = 37;
		command[2] = ((byte)i);
		// Returns false in every case, whatever the device replies.
		this.commBlueTooth.sendPacket(command);
		return false;
	}
	
	public boolean start(Context myContext,String clientId,String clientSecret)
	{
		(new Thread(new ControlLoginTask(this,myContext,clientId,clientSecret))).start();
		return false;
	}
	
	public void angleIsOk()
	{
		this.commBlueTooth.sendPacket(ANGLE_YES);
	}
	
	//中断测量
	public boolean InterruptMeasure()
	{
		byte[] command = new byte[5];
		command[0] = -95;
		command[1] = 55;

		// acknowledged is cleared first, as in OfflineMeasureSetting. measuring is dropped only
		// when the device acknowledges; otherwise msgByte keeps processing frames.
		this.commBlueTooth.acknowledged = false;
		this.commBlueTooth.sendPacket(command);
		if (this.commBlueTooth.acknowledged)
			this.measuring = false;
		return this.commBlueTooth.acknowledged;
	}

	//匹配并建立连接后发送蓝牙数据后,设备数据是否上传的判断
	public boolean IsUploadOfflineData() 
	{
		// Sends the same request as getOffLineDataNum but does not read the reply, and returns
		// false.
		byte[] command = new byte[5];
		command[0] = -95;
		command[1] = 64;
		command[2] = 1;
		this.commBlueTooth.sendPacket(command);
		return false;
	}


	
	//请求离线数据
	public boolean TransRequire()
	{
		// Sends the same request as getOffLineData without reading the reply, and returns false.
		byte[] command = new byte[5];
		command[0] = -95;
		command[1] = 65;
		command[2] = 1;
		this.commBlueTooth.sendPacket(command);
		return false;
	}
	
	//数据解析
	public  void Analysis(byte[] arrayOfByte)
	{
		// Frames shorter than two bytes are ignored. Each case also checks its own minimum length
		// and breaks without changing state when the frame is too short.
		if (arrayOfByte.length < 2)
		{
			return ;
		}
		String msgStr = "";
		switch (arrayOfByte[1])
		{
		case 48:
		{
			// Clears the done flag so that an earlier zeroing is not reported as finished while a
			// new one runs.
			this.backToZeroOK = false;
			this.backToZeroING = true;
			controlSubject.notifyObserverZoreIng();
			break;
		}

		case 50:
		{
			if (arrayOfByte.length < 4)
				break;
			this.backToZeroOK = true;
			this.backToZeroING = false;
			this.zero[0] = arrayOfByte[2];
			this.zero[1] = arrayOfByte[3];
			controlSubject.notifyObserverZoreOver();
			break;
		}
		// 收缩压（HP）、舒张压（LP）、脉率（HR）、平均压（MAP）
		case 54:
		{
			if (arrayOfByte.length < 6)
				break;
			// commBlueTooth.status is sent back to the device before the result is parsed.
			commBlueTooth.sendPacket(commBlueTooth.status);
			// measureResultEnable stays false while measureResult is rebuilt and turns true once
			// all four values are in place.
			this.measureResultEnable = false;
			this.measureResult = new int[4];
			this.measureResult[0] = (0xFF & arrayOfByte[2]);
			this.measureResult[1] = (0xFF & arrayOfByte[3]);
			this.measureResult[2] = (0xFF & arrayOfByte[4]);
			this.measureResult[3] = (0xFF & arrayOfByte[5]);
			this.measureResultEnable = true;
			this.measuring = false;
			
			controlSubject.notifyObserverResult(this.measureResult);
			DatabaseHelper dataHelper = new DatabaseHelper(context);
			
			// The stored systolic value is the sum of the first two result bytes, and the
			// diastolic value is the second byte. Bytes 40, 80 and 72 give hp 120, lp 80 and hr
			// 72.
			int hp = measureResult[0]+measureResult[1];
			int lp=measureResult[1];
			int hr=measureResult[2];
			long currentTime = System.currentTimeMillis() / 1000;
			// The device's Bluetooth address with its colons removed; joined with the pulse and
			// the time in seconds, it also forms phoneDataId.
			String  machineDeviceID=this.session.socket.getRemoteDevice().getAddress().replace(":", "");
			String machineType=this.session.socket.getRemoteDevice().getName();
			BloodPressureRecord record = new BloodPressureRecord();
			record.setChangeType(1);
			record.setLastChangeTime(currentTime);
			record.setPhoneCreateTime(currentTime);
			record.setPhoneDataId(machineDeviceID + hr + currentTime);
			record.setLat(0.0);
			record.setLon(0.0);
			// The stored time zone is the raw offset in hours, plus the DST saving when daylight
			// time applies now. A raw offset of 3,600,000 ms with a saving of 3,600,000 ms during
			// daylight time gives 2.0.
			float dls = TimeZone.getDefault().getDSTSavings()
					/ (3600.0f * 1000); 
			boolean isDst= TimeZone.getDefault().inDaylightTime(new Date());
			float timezone= (TimeZone.getDefault().getRawOffset()/(3600f*1000));
			record.setTimeZone(timezone + (isDst ? dls : 0.0f));
			record.setBpl(1);
			record.setHp(hp);
			record.setHr(hr);
			record.setLp(lp);
			record.setArrhythmic(0);
			record.setMeasureType(0);
			record.setMeasureTime(currentTime);
			record.setNote("");
			record.setNoteTimestamp(currentTime);
			// Only device names starting with BG7 or BG5 set a machine type; any other name leaves
			// it unset.
			if (machineType.startsWith("BG7"))
			{
				record.setMachineType("Bp7");
			}
			else if (machineType.startsWith("BG5"))
			{
				record.setMachineType("Bp5");
			}
			record.setMachineDeviceId(machineDeviceID);
			record.setWl("");
			record.setUserName(appKey);
			record.setMood(1);
			record.setActivity(1);
			record.setTemp("");
			record.setWeather("");
			record.setHumidity("");
			record.setVisibility("");
			record.setUsedUserId(0);
			dataHelper.insertRecord(
					"TB_BPMeasureResult", record);
			// 上传数据
			DataUploader uploader = new DataUploader(context, appKey);
			uploader.upload(appKey);
			break;
		}

		//测量错误
		case 56:
		{
			if (arrayOfByte.length < 3)
				break;
			// An error is reported like a device stop request: interruptRequire is set, errorMsg
			// is filled from the code, and measureResultEnable is raised at the end, so the error
			// arrives through the same flag as a result.
			this.measureResultEnable = false;
			this.interruptRequire = true;
			this.errorNum = arrayOfByte[2];
			// Codes 0 to 10, 12 and 13 have messages; 11, negative bytes and any other value give
			// Unknown Error.
			switch (this.errorNum)
			{
			case 0:
			{
				msgStr = "Pressure system is unstable before measurement";
				break;
			}
			case 1:
			{
				msgStr = "Fail to detect systolic pressure";	
				break;
			}
			case 2:
			{
				msgStr = "Fail to detect diastolic pressure";	
				break;
			}
			case 3:
			{
				msgStr = "Pneumatic system blocked or cuff is too tight during inflation";
				break;
			}
			case 4:
			{
				msgStr = "Pneumatic system leakage or cuff is too loose during inflation";
				break;
			}
			case 5:
			{
				msgStr = "Cuff pressure above 300mmHg";
				break;
			}
			case 6:
			{
				msgStr = "More than 160 seconds with cuff pressure above 15 mmHg";
				break;
			}
			case 7:
			{
				msgStr = "EEPROM accessing error";
				break;
			}
			case 8:
			{
				msgStr = "Device parameter checking error";
				break;
			}
			case 9:
			{
				msgStr = "MCU self-verify error";
				break;
			}
			case 10:
			{
				msgStr = "Span Error"; 
				break;
			}
			case 12:
			{
				msgStr = "Communication Error";  
				break;
			}
			case 13:
			{
				msgStr = "Low Battery";   
				break;
			}
			default:
			{
				msgStr = "Unknown Error";
			}
			}
			this.errorMsg = msgStr;
			this.measureResultEnable = true;
			this.measuring = false;
			controlSubject.notifyObserverErrorMsg(this.errorNum);
			break;
		}
		//角度
		case 58:
		{
			if (arrayOfByte.length < 4)
				break;
			this.isAngleOK = false;
			// If the fourth byte is below 90, the left side is set and the third byte is
			// classified: 10 to 30 notifies 1 and sets isAngleOK, below 10 notifies 2, and above
			// 30 notifies 3. If the fourth byte is above 90, the right side is set and 0 is
			// notified. Exactly 90 changes only isAngleOK.
			if ((0xFF & arrayOfByte[3]) < 90) {
				isLeft = true;
				angle_Value = 0xFF & arrayOfByte[2];
				if (((0xFF & arrayOfByte[2]) >= 10)
						&& ((0xFF & arrayOfByte[2]) <= 30)) {
					angle_Value = angle_ok;
					this.isAngleOK = true;
					controlSubject.notifyObserverAngle(1);
					return ;
				}
				if ((0xFF & arrayOfByte[2]) < 10) {
					angle_Value = angle_smaller;
					controlSubject.notifyObserverAngle(2);
				}
				if ((0xFF & arrayOfByte[2]) > 30) {
					angle_Value = angle_biger;
					controlSubject.notifyObserverAngle(3);
					return ;
				}
			} else {
				if ((0xFF & arrayOfByte[3]) > 90) {
					isLeft = false;
					controlSubject.notifyObserverAngle(0);
					return ;
				}
			}
		
			break;
		}

		case 59://设备要求停止测量
			// Unlike the error frame, this notifies no observer and leaves errorNum at its last
			// value.
			this.interruptRequire = true;
			this.measuring = false;
			this.measureResultEnable = true;
			this.errorMsg = "device require stop the measure.";
			break;
		// 血压值和脉率
		case 60:
			if (arrayOfByte.length < 4)
				break;
			this.heartBeat = false;
			this.measureDataEnable = false;
			this.measureData = new int[8];

			// Reads a big-endian raw count from bytes 2 and 3 and scales it by 300/4096. A raw
			// 2048 gives (2048*300+150)/4096 = 150, and a raw 4095 gives 299.
			this.pressureData = (((0xFF & arrayOfByte[2]) << 8) + (0xFF & arrayOfByte[3]));
			this.pressureData = ((this.pressureData * 300 + 150) / 4096);

			// Takes up to eight samples starting at byte 4; a shorter frame leaves the remaining
			// entries at 0.
			for (int j = 4; j < arrayOfByte.length && (j - 4) < this.measureData.length; j++)
			{
				this.measureData[(j - 4)] = (0xFF & arrayOfByte[j]);
				if (this.measureData[(j - 4)] > 20 && !this.pulseStarted)
				{
					this.pulseStarted = true;
				}
				// Once pulseStarted is set, every sample byte, including the one that crossed 20,
				// is appended to xiaoBo until the buffer is full.
				if (this.pulseStarted && this.iterXiaoBo < this.xiaoBo.length)
				{
					this.xiaoBo[this.iterXiaoBo] = arrayOfByte[j];
					this.iterXiaoBo += 1;
				}
			}
			this.measureDataEnable = true;
			controlSubject.notifyObserverMeasure(this.pressureData, this.measureData,heartBeat);
			break;
		// 血压值和脉率,心跳
		case 61:
		{
			// Decodes the frame the same way as the previous case, but sets heartBeat to true and
			// passes it to observers.
			if (arrayOfByte.length < 4)
				break;
			this.heartBeat = true;
			this.measureDataEnable = false;
			this.measureData = new int[8];

			this.pressureData = (((0xFF & arrayOfByte[2]) << 8) + (0xFF & arrayOfByte[3]));
			this.pressureData = ((this.pressureData * 300 + 150) / 4096);

			for (int k = 4; k < arrayOfByte.length && (k - 4) < this.measureData.length; k++) {
				this.measureData[(k - 4)] = (0xFF & arrayOfByte[k]);
				if (this.measureData[(k - 4)] > 20 && !this.pulseStarted) {
					this.pulseStarted = true;
				}
				if (this.pulseStarted && this.iterXiaoBo < this.xiaoBo.length) {
					this.xiaoBo[this.iterXiaoBo] = arrayOfByte[k];
					this.iterXiaoBo += 1;
				}
			}
			this.measureDataEnable = true;
			controlSubject.notifyObserverMeasure(this.pressureData, this.measureData,heartBeat);
			break;
		}
		//压力值
		case 62:
		{
			if (arrayOfByte.length < 4)
				break;
			// Carries pressure only, scaled as in the pulse frames.
			this.pressureData = (((0xFF & arrayOfByte[2]) << 8) + (0xFF & arrayOfByte[3]));
			this.pressureData = ((this.pressureData * 300 + 150) / 4096);
			controlSubject.notifyObserverPressure(this.pressureData);
			break ;
		}
		default:
		{
			break ;
		}
		}
		
	}
	
	public void stop(){
			// Closes the reader thread's socket; measuring and the other state fields keep their
			// values.
			this.session.closeSocket();
	}
	
	/**
	 * Blocks the caller until one read is available, polling every 50 ms. While it waits, mode
	 * counts from 0 to 49 and wraps; it returns to 0 when data arrives. An acknowledgement frame
	 * only sets acknowledged, other data goes to receivePacket, and any resulting payload is
	 * analysed once.
	 */
	public void doSomething() {
		
		
		int numRead = 0;
		for (;;) {
			numRead = this.commBlueTooth.connection.bytesRead;
			if (numRead == 0) {
				this.commBlueTooth.mode++;
				if (this.commBlueTooth.mode == 50) {
					this.commBlueTooth.mode = 0;
				}
				SystemClock.sleep(50L);
				continue;
			}
			this.commBlueTooth.mode = 0;
			// bytesRead is cleared before handling so that the same read is not taken twice.
			this.commBlueTooth.connection.bytesRead = 0;
			if (!BpProtocol.isAckFrame(this.commBlueTooth.connection.buffer)) {
				this.commBlueTooth.receivePacket(this.commBlueTooth.connection.buffer, numRead);
				break;
			}
			if (BpProtocol.isAckFrame(this.commBlueTooth.connection.buffer)) {
				this.commBlueTooth.acknowledged = true;
				break;
			}
		}

		if (this.commBlueTooth.payload != null) {
			Analysis(this.commBlueTooth.payload);
			// Clearing payload keeps a later call from analysing this frame again.
			this.commBlueTooth.payload = null;
		}
	}

	
	/**
	 * Produces two uppercase hex digits for each of the first paramInt bytes; for example, {10,
	 * -1} gives 0AFF.
	 */
	public String Bytes2HexString(byte[] paramArrayOfByte, int paramInt) {
		String ret = "";
		String stmp = "";
		for (int n = 0; n < paramInt; n++) {
			stmp = Integer.toHexString(paramArrayOfByte[n] & 0xFF);
			if (stmp.length() == 1) {
				stmp = "0" + stmp;
			}
			stmp = stmp.toUpperCase();
			ret = ret + stmp;
		}
		return ret;
	}
	
	/**
	 * Each 8-byte record holds the year and a flag bit, then month, day, hour, minute, two
	 * pressure bytes and pulse. sys is the sum of bytes 5 and 6 and dia is byte 6, so 40 and 80
	 * give sys 120 and dia 80. AHR keeps the top bit of the first byte in place, so it is 0 or
	 * 128. If the length is not a multiple of 8, the last read runs past the end; the exception is
	 * caught and null is returned.
	 */
	public String changeBpofflineByteArray2Json(String key,byte[] records) {

		String re = null;
		try {
			JSONArray readings = new JSONArray();
			JSONObject json = new JSONObject();
			int i = 0;
			while (i < records.length) {
				int year = (records[i] & 0x7F) + 2000;
				int month = records[(i + 1)] & 0xF;
				int day = records[(i + 2)] & 0x1F;
				int hour = records[(i + 3)] & 0x3F;
				int minute = records[(i + 4)] & 0x3F;
				int sys = (0xFF & records[(i + 5)]) + (0xFF & records[(i + 6)]);
				int dia = 0xFF & records[(i + 6)];
				int pulse = 0xFF & records[(i + 7)];
				int AHR = records[i] & 0x80;
				// The record has no seconds, so every reading is timed at second 59 of its minute.
				long offlineDate = toEpochSeconds(year + "-" + month + "-"
						+ day + " " + hour + ":" + minute + ":" + "59");
				JSONObject reading = new JSONObject();
				reading.put("offlineDate", offlineDate);
				reading.put("sys", sys);
				reading.put("dia", dia);
				reading.put("pulse", pulse);
				reading.put("AHR", AHR);

				readings.put(reading);

				i += 8;
			}
			json.putOpt(key, readings);
			re = json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return re;
	}

	/**
	 * Parses in the phone's default time zone and returns -1 when the text cannot be parsed.
	 */
	private static long toEpochSeconds(String dateStr) {
		long epochSeconds = -1;
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date = sf.parse(dateStr);
			long timestamp = date.getTime();
			epochSeconds = timestamp / 1000;
		} catch (ParseException e) {

			e.printStackTrace();
		}
		return epochSeconds;
	}
	
	/**
	 * All four flags are cleared first, so only filterType 1 with at least seven bytes can set any
	 * of them. It reads byte 6: bit 3 sets offLinedata, bit 2 isoffLinedata, bit 1 backtoConnect
	 * and bit 0 isbacktoConnect. A state of 0x05 sets isoffLinedata and isbacktoConnect.
	 */
	private void applyStatusFlags(byte[] data, int filterType) {
		this.isoffLinedata = false;
		this.offLinedata = false;
		this.isbacktoConnect = false;
		this.backtoConnect = false;
		switch (filterType) {
		case 1: {
			if (data.length < 7)
				break;
			byte state = data[6];
			int bit7 = ((byte) (state >> 7 & 0x1));
			int bit6 = ((byte) (state >> 6 & 0x1));
			int bit5 = ((byte) (state >> 5 & 0x1));
			int bit4 = ((byte) (state >> 4 & 0x1));
			int bit3 = ((byte) (state >> 3 & 0x1));
			int bit2 = ((byte) (state >> 2 & 0x1));
			int bit1 = ((byte) (state >> 1 & 0x1));
			int bit0 = ((byte) (state & 0x1));

			// The bits are joined and then split again, so index 4 of strarr is bit 3 and index 7
			// is bit 0.
			String s = (bit7 + ";" + bit6 + ";" + bit5 + ";" + bit4 + ";"
					+ bit3 + ";" + bit2 + ";" + bit1 + ";" + bit0);
			String[] strarr = s.split(";");

			if (strarr[4].equals("0")) {
				this.offLinedata = false;
			} else {
				this.offLinedata = true;
			}
			if (strarr[5].equals("0")) {
				this.isoffLinedata = false;
			} else {
				this.isoffLinedata = true;
			}
			if (strarr[6].equals("0")) {
				this.backtoConnect = false;
			} else {
				this.backtoConnect = true;
			}
			if (strarr[7].equals("0")) {
				this.isbacktoConnect = false;
			} else {
				this.isbacktoConnect = true;
			}

			break;
		}
		}
	}

	/**
	 * Called through msgSubject by the reader thread, and does nothing outside a measurement.
	 * While measuring, it handles at most one read per call, like one turn of doSomething's loop,
	 * and sleeps 50 ms when nothing has arrived.
	 */
	@Override
	public void msgByte(byte[] arrayOfByte)
	{
		if (measuring)
		{
			int numRead = this.commBlueTooth.connection.bytesRead;
			if (numRead == 0)
			{
				this.commBlueTooth.mode+= 1;
				if (this.commBlueTooth.mode == 50)
					this.commBlueTooth.mode = 0;
				SystemClock.sleep(50L);
			} else{
				this.commBlueTooth.mode = 0;
				this.commBlueTooth.connection.bytesRead = 0;
				if (BpProtocol.isAckFrame(this.commBlueTooth.connection.buffer) == false)
				{
					this.commBlueTooth.receivePacket(this.commBlueTooth.connection.buffer, numRead);
				} else if (BpProtocol.isAckFrame(this.commBlueTooth.connection.buffer))
				{
					this.commBlueTooth.acknowledged = true;
				}
			}
			if (this.commBlueTooth.payload != null)
			{
				Analysis(this.commBlueTooth.payload);
				this.commBlueTooth.payload = null;
			}
		}
	}

	
	
	/**
	 * A reader-thread error is passed on to observers as a power-off event.
	 */
	@Override
	public void msgErr() {
		controlSubject.notifyObserverPowerOff();
	}

	//开始测量；参数未使用，命令总是使用固定值
	boolean startMeasure(byte byte2, boolean flag3, byte byte4, byte byte5,
			byte byte6, byte byte7, byte byte8, byte byte9)
	{
		byte[] command = { -95, 49, 0, 0, 75, 2, 9, 1, 11, 79 };
		// Results, errors, zeroing and waveform state from any earlier run are cleared before
		// sending, so old values are not read as this measurement's; measuring turns on only if
		// the device acknowledges.
		this.measureResultEnable = false;
		this.commBlueTooth.acknowledged = false;
		this.interruptRequire = false;
		this.measureResult = null;
		this.measureData = null;
		this.backToZeroOK = false;
		this.pulseStarted = false;
		this.iterXiaoBo = 0;
		this.commBlueTooth.sendPacket(command);
		if (this.commBlueTooth.acknowledged)
			this.measuring = true;
		return this.commBlueTooth.acknowledged;
	}

	void startAuthorizeThread(Context myContext, String clientId, String clientSecret)
	{
		// Runs AuthDialogThread on a new thread with this controller, the credentials and the
		// caller's context.
		new AuthDialogThread(this, clientId, clientSecret, myContext).start();
	}

	//向服务器验证，结果交给handler处理
	void authorize(Context myContext, String clientId, String clientSecret)
	{
		// The login call runs synchronously on the current thread. Its result code becomes
		// message.what and the caller's context becomes message.obj, with the credentials in the
		// bundle for the handler.
		this.busy = true;
		AuthClient authClient = new AuthClient();
		int result = authClient.login(this.context, "OpenApiBP", clientId, clientSecret, this.appKey);
		Message message = new Message();
		message.what = result;
		message.obj = myContext;
		Bundle bundle = new Bundle();
		bundle.putString("clientID", clientId);
		bundle.putString("clientSecret", clientSecret);
		message.setData(bundle);
		this.handler.sendMessage(message);
		// 只有结果为33时保持忙碌状态
		if (result != 33)
			this.busy = false;
	}

	void clearBusy(boolean value)
	{
		// Sets busy to false whatever value is passed.
		this.busy = false;
	}
}
