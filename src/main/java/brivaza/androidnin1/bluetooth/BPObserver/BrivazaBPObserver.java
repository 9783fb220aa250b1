/*
 * Callbacks that BPSubject calls, one per device event, carrying values such as battery level,
 * pressure, angle, waveform and results.
 */
package brivaza.androidnin1.bluetooth.BPObserver;

    //自定义数据中转方法接口，并关联观察者
    public interface BrivazaBPObserver {
        void msgInden();
        void msgBattery(int s);

        void msgUserStatus(int userid);
        void msgError(int error);
        void msgAngle(int angleX);
        void msgZeroIng();
        void msgZeroOver();
        void msgPressure(int pressure);
        /**
         * Matches notifyObserverMeasure, where the first argument is named max.
         */
        void msgMeasure(int pressure, int[] bmMap, boolean typeFlag);
        void msgResult(int[] res);
        void msgPowerOff();
    }
