/*
 * Declares the package-private contract a hardware platform implements: lifecycle hooks, on/off
 * switches for modules such as ONU, FSM, DMM, modem, PON and DC, serial-port and storage queries,
 * PPPoE and net card control, light and tester switches, and telephone and lookfor controls. The
 * nested PlatformStub implements every method, so a concrete platform extends it and overrides
 * only what its hardware supports. In the stub, attach, init and release do nothing and isBusy
 * reports false. Every other method throws IllegalAccessError with a "platform error: invalid
 * call" message, so an unsupported call fails immediately instead of silently doing nothing.
 */
package com.ralvivan;

import android.content.Context;

import java.util.Set;

/**
 * The Interface PlatformApi.
 */
interface PlatformApi {

    /**
     * Abstract even though it declares no abstract method, so it can only be used through a
     * subclass. IllegalAccessError is an Error, not an Exception, so a catch (Exception e) around
     * a platform call will not catch an unsupported-operation failure.
     */
    public abstract class PlatformStub implements PlatformApi {

        /**
         * Optional hook: the stub ignores the context and stores nothing.
         */
        @Override
        public void attach(Context context) {
        }

        /**
         * The stub never returns null here; without an override the call throws.
         */
        @Override
        public DeviceManager.Base getBarcodeScannerHandle() {
            throw new IllegalAccessError("platform error: invalid call  getBarcodeScannerHandle");
        }

        /**
         * Power switches come in Off/On pairs, and the stub throws for both halves. A platform
         * supporting a module must override both, or one direction will fail at run time.
         */
        @Override
        public void onuPowerOff() {
            throw new IllegalAccessError("platform error: invalid call  onuPowerOff");
        }

        @Override
        public void onuPowerOn() {
            throw new IllegalAccessError("platform error: invalid call  onuPowerOn");
        }

        /**
         * A second ONU pair, overridden independently of onuPowerOff and onuPowerOn.
         */
        @Override
        public void onuPowerOffAlt() {
            throw new IllegalAccessError("platform error: invalid call  onuPowerOff");
        }

        @Override
        public void onuPowerOnAlt() {
            throw new IllegalAccessError("platform error: invalid call  onuPowerOn");
        }

        @Override
        public void dmmPowerOff() {
            throw new IllegalAccessError("platform error: invalid call  dmmPowerOff");
        }

        @Override
        public void dmmPowerOn() {
            throw new IllegalAccessError("platform error: invalid call  dmmPowerOn");
        }

        @Override
        public void fsmPowerOff() {
            throw new IllegalAccessError("platform error: invalid call  fsmPowerOff");
        }

        @Override
        public void fsmPowerOn() {
            throw new IllegalAccessError("platform error: invalid call  fsmPowerOn");
        }

        /**
         * No-op by default, so platforms with no setup work need not override it.
         */
        @Override
        public void init() {
        }

        @Override
        public String[] getPppoeCredentials() {
            throw new IllegalAccessError(
                    "platform error: invalid call  getPppoeUserNameAndPassword");
        }

        @Override
        public String getPonSerialPortPath() {
            throw new IllegalAccessError("platform error: invalid call  ponSerialPortPath");
        }

        @Override
        public String getTelephoneSerialPortPath() {
            throw new IllegalAccessError("platform error: invalid call  telePhoneSerialPortPath");
        }

        @Override
        public String getPrivateStorageArea() {
            throw new IllegalAccessError("platform error: invalid call  getPrivateStoargeArea");
        }

        @Override
        public DeviceManager.Driver getIotHandle() {
            throw new IllegalAccessError("platform error: invalid call  getIotHandle");
        }

        /**
         * There is no default answer such as an empty set; a platform that does not override this
         * throws instead.
         */
        @Override
        public Set<DeviceManager.ModuleType> checkFunctionCollisions(DeviceManager.ModuleType col) {
            throw new IllegalAccessError(
                    "platform error: invalid call  checkCurrentFunctionsCollisionWith");
        }

        @Override
        public void powerOnDc() {
            throw new IllegalAccessError("platform error: invalid call  dcPowerOn");
        }

        @Override
        public void setPppoeLedState(Context context, boolean bOn) {
            throw new IllegalAccessError("platform error: invalid call  pppoePicState");
        }

        @Override
        public void setPppoeParams(String username, String password) {
            throw new IllegalAccessError("platform error: invalid call  setPPPoEParams");
        }

        @Override
        public void powerOffDc() {
            throw new IllegalAccessError("platform error: invalid call  dcPowerOff");
        }

        @Override
        public void setNetcardLedState(Context context, boolean bOn) {
            throw new IllegalAccessError("platform error: invalid call  netcardPicState");
        }

        @Override
        public boolean hasPrivateStorage(Context context) {
            throw new IllegalAccessError("platform error: invalid call  getPrivateStoargeArea");
        }

        @Override
        public void powerOnModem() {
            throw new IllegalAccessError("platform error: invalid call  modemPowerOn");
        }

        @Override
        public boolean canWritePrivateStorage(Context context) {
            throw new IllegalAccessError("platform error: invalid call  getPrivateStoargeArea");
        }

        @Override
        public void powerOffModem() {
            throw new IllegalAccessError("platform error: invalid call  modemPowerOff");
        }

        @Override
        public boolean canReadPrivateStorage(Context context) {
            throw new IllegalAccessError("platform error: invalid call  getPrivateStoargeArea");
        }

        @Override
        public void powerOnPon() {
            throw new IllegalAccessError("platform error: invalid call  ponPowerOn");
        }

        @Override
        public void powerOffPon() {
            throw new IllegalAccessError("platform error: invalid call  ponPowerOff");
        }

        @Override
        public void startNetcard() {
            throw new IllegalAccessError("platform error: invalid call  startNetcard");
        }

        @Override
        public void stopNetcard() {
            throw new IllegalAccessError("platform error: invalid call  stopNetcard");
        }

        @Override
        public void startPppoeDial() {
            throw new IllegalAccessError("platform error: invalid call  startPPPoEDial");
        }

        @Override
        public void stopPppoeDial() {
            throw new IllegalAccessError("platform error: invalid call  stopPPPoEDial");
        }

        @Override
        public void startDhcp() {
            throw new IllegalAccessError("platform error: invalid call  startDHCP");
        }

        @Override
        public int getPppoeState() {
            throw new IllegalAccessError("platform error: invalid call  checkPPPoEState");
        }

        @Override
        public boolean isEth0Powered() {
            throw new IllegalAccessError("platform error: invalid call  checkEth0Powered");
        }

        /**
         * The only query with a default result: platforms that do not override it always report
         * not busy.
         */
        @Override
        public boolean isBusy() {
            return false;
        }

        @Override
        public boolean isLocked() {
            throw new IllegalAccessError("platform error: invalid call  getPrivateStoargeArea");
        }

        @Override
        public int getPppoeError() {
            throw new IllegalAccessError("platform error: invalid call  getPPPoEError");
        }

        @Override
        public void redLightOn() {
            throw new IllegalAccessError("platform error: invalid call  redLightOn");
        }

        @Override
        public void redLightOff() {
            throw new IllegalAccessError("platform error: invalid call  redLightOff");
        }

        @Override
        public void cableTesterOn() {
            throw new IllegalAccessError("platform error: invalid call  cableTesterOn");
        }

        @Override
        public void cableTesterOff() {
            throw new IllegalAccessError("platform error: invalid call  cableTesterOff");
        }

        @Override
        public String getCableTesterSerialPortPath() {
            throw new IllegalAccessError(
                    "platform error: invalid call  cableTesterSerialPortPath");
        }

        @Override
        public void telephoneOnLine0() {
            throw new IllegalAccessError(
                    "platform error: invalid call  telePhoneOn0");
        }

        @Override
        public void telephoneOnLine1() {
            throw new IllegalAccessError(
                    "platform error: invalid call  telePhoneOn1");
        }

        @Override
        public void telephoneOff() {
            throw new IllegalAccessError("platform error: invalid call  telePhoneOff");
        }

        @Override
        public void lookforOn() {
            throw new IllegalAccessError("platform error: invalid call  lookforOn");
        }

        @Override
        public void lookforOff() {
            throw new IllegalAccessError("platform error: invalid call  lookforOff");
        }

        /**
         * Empty like attach and init, so teardown code can call it on any stub-based platform
         * without it throwing.
         */
        @Override
        public void release() {
        }
    }

    /**
     * attach, init and release are the members with no-op defaults in PlatformStub; everything
     * else must be overridden before use.
     */
    void attach(Context context);

    public DeviceManager.Base getBarcodeScannerHandle();

    void init();

    void release();

    /**
     * Gets the PPPoE user name and password.
     *
     */
    public String[] getPppoeCredentials();

    /**
     * Path queries have no defaults in PlatformStub; each throws unless the platform overrides it.
     */
    public String getPonSerialPortPath();

    public String getTelephoneSerialPortPath();

    public String getCableTesterSerialPortPath();

    public String getPrivateStorageArea();

    void onuPowerOff();

    void onuPowerOn();

    void onuPowerOffAlt();

    void onuPowerOnAlt();

    void fsmPowerOff();

    void fsmPowerOn();

    void dmmPowerOff();

    void dmmPowerOn();

    public DeviceManager.Driver getIotHandle();

    public Set<DeviceManager.ModuleType> checkFunctionCollisions(DeviceManager.ModuleType col);

    void powerOffModem();

    void powerOnModem();

    void powerOnPon();

    void powerOffPon();

    void powerOffDc();

    void powerOnDc();

    void startNetcard();

    void stopNetcard();

    void setNetcardLedState(Context context, boolean b);

    void startPppoeDial();

    void setPppoeParams(String username, String password);

    void stopPppoeDial();

    void setPppoeLedState(Context context, boolean bOn);

    void startDhcp();

    /**
     * Returns a raw int whose meaning is set by the implementing platform; the stub supplies no
     * value and throws.
     */
    int getPppoeState();

    /**
     * No default value: on a platform that does not override it, this throws IllegalAccessError
     * rather than returning false.
     */
    boolean isEth0Powered();

    boolean isBusy();

    int getPppoeError();

    boolean canWritePrivateStorage(Context context);

    boolean canReadPrivateStorage(Context context);

    /**
     * Like isEth0Powered, the stub gives no default and throws unless the platform overrides it.
     */
    boolean isLocked();

    boolean hasPrivateStorage(Context context);

    void redLightOn();

    void redLightOff();

    void cableTesterOn();

    void cableTesterOff();

    void telephoneOnLine0();

    void telephoneOnLine1();

    void telephoneOff();

    void lookforOn();

    void lookforOff();

}
