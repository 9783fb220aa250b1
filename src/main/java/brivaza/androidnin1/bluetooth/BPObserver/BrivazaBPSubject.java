/*
 * Contract for the device-event hub: register or remove BrivazaBPObserver listeners, and hand each
 * event kind to all of them.
 */
package brivaza.androidnin1.bluetooth.BPObserver;

	public interface BrivazaBPSubject {
		//注册观察者
		void attach(BrivazaBPObserver msgObserver);
		//删除观察者
		void detach(BrivazaBPObserver msgObserver);
		void notifyObserverInden();
		void notifyObserverBattery(int battery);
		void notifyObserverUserStatus(int userid);
		void notifyObserverErrorMsg(int errStr);
		//旋转角度
		void notifyObserverAngle(int angleX);
		void notifyObserverZoreIng();
		void notifyObserverZoreOver();
		//实时压力
		void notifyObserverPressure(int pressure);
		//实时波形
		void notifyObserverMeasure(int max, int[] bmMap, boolean isPulse);
		//测量结果
		void notifyObserverResult(int[] res);
		void notifyObserverPowerOff();
	}
