/*
 * Holds one blood-pressure measurement as a mutable bean: the readings, the measurement and
 * phone-creation times, location, time zone, device fields, note, and context values such as mood,
 * activity and weather strings. BloodPressureStore.loadRecords builds one instance per database
 * row by calling the setters. The private fields are the ones with getters. The package-private
 * fields are written through setters and can be read directly by classes in the same package.
 */
package brivaza.androidnin1.model;

/** 
 * 描述: 血压记录
 */
public final class BloodPressureRecord {
	String phoneDataId;
	long phoneCreateTime;
	double lat;
	double lon;
	float timeZone;
	int bpl;
	int lp;
	int hp;
	int hr;
	int arrhythmic;
	/**
	 * Starts as an empty non-null string, as do note and the machine and user name fields. The
	 * setters store whatever they get, including null from a NULL database column.
	 */
	String wl = new String();
	int measureType;
	long measureTime;
	String note = new String();
	String machineType = new String();
	String machineDeviceId = new String();
	String userName = new String();
	private long noteTimestamp;
	private int mood;//心情
	private int activity;
	/**
	 * Unlike wl and note, these private String fields start as null until set, and their values
	 * are kept as text without parsing.
	 */
	private String temp;//气温
	private String weather;//天气
	private String humidity;//湿度
	private String visibility;//能见度
	private int usedUserId;
	/**
	 * Filled from the bpChangeType and bpLastChangeTime columns by loadRecords.
	 */
	int changeType;
	long lastChangeTime;
	public final long getNoteTimestamp() {
		return this.noteTimestamp;
	}
	public final void setNoteTimestamp(long a) {
		this.noteTimestamp = a;
	}
	public final int getMood() {
		return this.mood;
	}

	public final void setMood(int a) {
		this.mood =a;
	}

	public final int getActivity() {
		return this.activity;
	}
	public final void setActivity(int a) {
		this.activity =a;
	}

	public final String getTemp() {
		return this.temp;
	}

	public final void setTemp(String a) {
		this.temp =a;
	}

	public final String getWeather() {
		return this.weather;
	}

	public final void setWeather(String a) {
		this.weather =a;
	}

	public final String getHumidity() {
		return this.humidity;
	}
	public final void setHumidity(String a) {
		this.humidity =a;
	}

	public final String getVisibility() {
		return this.visibility;
	}
	public final void setVisibility(String a) {
		this.visibility =a;
	}

	public final int getUsedUserId() {
		return this.usedUserId;
	}
	public final void setUsedUserId(int a) {
		this.usedUserId = a;
	}
	
	public final void setUserName( String a) {
		this.userName = a;
	}
	public final void setArrhythmic(int n) {
		this.arrhythmic = n;
	}
	public final void setChangeType(int n) {this.changeType=n;}
	public final  void setLastChangeTime(long s){this.lastChangeTime=s;}

	public final void setPhoneDataId(String s) {
		this.phoneDataId = s;
	}
	public final void setPhoneCreateTime(long n) {
		this.phoneCreateTime = n;
	}
	public final void setLat(double d) {
		this.lat = d;
	}
	public final void setLon(double d) {
		this.lon = d;
	}
	public final void setTimeZone(float d) {
		this.timeZone = d;
	}
	public final void setBpl(int n) {
		this.bpl = n;
	}
	
	public final void setLp(int n) {
		this.lp = n;
	}
	public final void setHp(int n) {
		this.hp = n;
	}
	public final void setHr(int n) {
		this.hr = n;
	}
	public final void setWl(String s) {
		this.wl = s;
	}
	public final void setMeasureType(int n) {
		this.measureType = n;
	}
	public final void setMeasureTime(long n) {
		this.measureTime = n;
	}
	public final void setNote(String s) {
		this.note = s;
	}
	
	public final void setMachineType(String s) {
		this.machineType = s;
	}
	public final void setMachineDeviceId(String s) {
		this.machineDeviceId = s;
	}
}
