/*
 * Runs a full-screen landscape activity that finds a bonded Bluetooth device, opens an RFCOMM
 * serial link to it, sends it a settings block, starts and stops pressure measurements and plots
 * the returned samples through an OtoView. Discovery results arrive in the broadcast receiver and
 * fill the device list popup; picking an entry starts ConnectThread, and its success starts
 * ConnectedThread, the reader that stores every received byte in totalBuffer and passes it to
 * checkResponse, statusUpdate or composeSample. A one-second UI timer drives the rest: it sends
 * the settings once the link is up, counts the search, connection, permission, inactivity and
 * app-off timeouts, and switches the buttons, while a 100 ms timer advances the progress bar
 * during a run. Touches that reach the activity are hit-tested in onTouchEvent to start a run,
 * stop it or open the save popup. Many flags and counters, several of them static, are read and
 * written by the UI thread, the timer callbacks and the reader thread.
 */
package com.telmerix.bluetoothtesting;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.TabStopSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

//=======================================================================================
public class BluetoothTesting extends Activity {
    //=================================================================================
    private static final String  TAG = "BLTtesting.java";

    /**
     * Text of the current status message; it is assigned from the UI thread, the timer callbacks
     * and the reader thread, and statusUpdate compares it with "DONE" to decide whether a byte is
     * a battery reading.
     */
    static   String statusField = "DETECTING DEVICES...";

    /**
     * Stays null until checkBluetooth; a null adapter makes checkBluetooth finish the activity.
     */
    private              BluetoothAdapter myBluetoothAdapter = null;
    /**
     * Set in ConnectThread's constructor and cleared by closeBluetoothSocket; it is the same
     * socket that ConnectedThread reads from after a successful connect.
     */
    private              BluetoothSocket  socket             = null;

    /**
     * True once checkResponse accepts the device's first reply with a battery level of at least
     * MinBatteryValue_Down; isConnected only says that the reader thread has started.
     */
    public  static       boolean          BLTdeviceConnected;
    /**
     * Timer_Tick reopens the save popup with the re-enter prompt while hardcopyProblem is set and
     * hardcopyDone is not; hardcopyDone also makes the Enter handler deactivate the print button.
     */
    public  static       boolean          hardcopyProblem, hardcopyDone;
    /**
     * Static, so these flags outlive a single activity instance; onDestroy ends the process with
     * System.exit, which starts the next launch from these defaults.
     */
    private static       boolean          BlueToothDeviceSelected,
                                          deviceSearchRunning,
                                          lowBattery,
                                          toolowBattery,
                                          hardcopyReenter,
                                          permissionProblem;

    public static final int MaxBattery_Old = 255;
    public static final int MaxBattery_Full = 214;
    public static final int MaxBattery_New = 104;
    /**
     * Set to 2017 only when checkResponse receives code 12.
     */
    public static       int hardwareVersion = 0;  //version number for the hardware
    /**
     * Static and mutable: checkResponse lowers Down to 0 and Prior to 35 on code 12, and they keep
     * those values for the rest of the process. Prior is also sent to the device as settings byte
     * 7.
     */
    public static       short MinBatteryValue_Down = 200;//below this battery level the device shuts down
    public static       short MinBatteryValue_Prior = 204;//below this battery value, starts an audible alarm
    /**
     * True from startAction until status 7, a connection loss or closeBluetoothSocket. While it is
     * set the reader sleeps between reads and catches up on samples, the progress bar advances and
     * Timer_Tick counts the inactivity timeout.
     */
    private       boolean BLTdeviceActive = false;

    private static final int secsInoneMin = 60;

    /**
     * One sample is a marker byte, a two-byte sample number and a two-byte value, read high byte
     * first by composeSample.
     */
    private static final int bytesPerSample = 5;
    /**
     * Number of sample markers the reader stores before it starts displaying; the fifth marker
     * sets bufferPointer back to the first of them.
     */
    private static final int sampleDelayValue = 5;

    /**
     * Multiplied by secsInoneMin in onStart this gives maxSamples = 300.
     */
    static final short xAxisSeconds = 5;     //time axis in seconds !

    /**
     * Holds the progress timer from startTimerProgress and is then replaced by each
     * startTimerProgress or startTimerTwo call; composeSample cancels whichever timer it holds at
     * that moment.
     */
    private Timer TimerTwo;

    /**
     * Created while the activity is constructed on the main thread, so the runnables
     * beamDeviceSettings posts here, and the bytes they write, run on the UI thread.
     */
    final  Handler beamHandler = new Handler();

    /**
     * Service record UUID passed to createInsecureRfcommSocketToServiceRecord in ConnectThread.
     */
    private final UUID uuid                  = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothDevice myDevice;
    private OtoView         otoview;
    /**
     * deviceName is copied from the selected list entry by checkResponse and is shown in the info
     * popup and in the connection-lost message; versionName comes from the package info in
     * enableBluetooth.
     */
    private String          deviceName  = "to be determined",
                            versionName;

    /**
     * Null until connected() runs; writeByteBLT dereferences it, so no byte may be written before
     * a socket has connected.
     */
    private ConnectedThread connectedThread = null;
    private ConnectThread   connectThread;

    /**
     * isConnected is set by the reader thread when it starts; deviceSettingsHaveBeenSent is
     * cleared by connected() and by the checksum retry so that Timer_Tick or the retry sends the
     * settings again.
     */
    private Boolean isConnected = false,
                    deviceSettingsHaveBeenSent = false;

    /**
     * Recreated in onStart and startAction with the current default locale.
     */
    public  static SimpleDateFormat sDT;
    /**
     * Remaining app time as "mm:ss", rebuilt each second by Timer_Tick.
     */
    static  String           timeString;

    // API level of the device
    private int currentAPIversion;

    private LayoutInflater   inflaterDevices;
    /**
     * The three PopupWindow fields start as placeholder windows from setupPopups and are replaced
     * by a new window each time a popup is shown.
     */
    private PopupWindow      popupDevices;
    private View             deviceListlayout;
    private LayoutInflater   inflaterCursorInfo;
    private PopupWindow      popupInfoCursor;
    private View             cursorInfoLayout;
    private LayoutInflater   inflaterGraphsave;
    private PopupWindow      popupGraphsave;
    private View             graphSavelayout;
    private LinearLayout     linearLayout;

    /**
     * adapterList holds the names shown in the list and foundDevices the matching devices; the
     * receiver appends to both together, so one list position indexes both.
     */
    private ArrayAdapter<String> adapterList;
    private ListView             devicelistView;
    private ArrayList<BluetoothDevice> foundDevices;

    /**
     * Bytes waiting in the input stream as last reported by available(); startAction resets it to
     * 0.
     */
    static int availableBLT;

    /**
     * Index of the last stored byte. storeReceivedByte increments before storing, so the first
     * byte after a reset lands at 1 and slot 0 stays unused; beamDeviceSettings and startAction
     * reset it to 0.
     */
    private static int totalIndex;

    /**
     * Slots 1 to 4 receive the bytes after a marker; slot 0 is never written.
     */
    private static final int[] sampleBuffer = new int[bytesPerSample]; //holds one sample
    /**
     * Allocated in onStart with totalBufferSize entries and cleared by startAction.
     */
    private static       int[] totalBuffer;                            //holds all received bytes
    private int totalBufferSize;

    /**
     * bufferPointer is the totalBuffer index where composeSample expects the next marker, starting
     * at 1 like the stored data; previousNumber is the last sample number drawn; sampleDelay
     * counts markers stored before the display starts; selectedDevice is the chosen list position.
     */
    private int     sampleByte,
                    selectedDevice,
                    sampleNumber,
                    previousNumber=0,
                    maxSamples = 350,//number of samples
                    sampleDelay=sampleDelayValue,
                    bufferPointer=1;

    /**
     * Pressure in display units, (raw value) × yAxisSegmentSize / pixPer_mB, limited to six y-axis
     * segments.
     */
    private float sampleValue;

    /**
     * displaySamples is set by the reader after five stored markers and cleared when sample
     * maxSamples is drawn or on status 2 or 8; exitOnly leaves only the exit button usable.
     */
    private boolean displaySamples=false,
                    terminated=false,
                    errorDetected=false,
                    exitOnly=false,
                    exitOnlyDisplayed=false,
                    errorChecksum=false,
                    airObstruction=false;

    /**
     * secondCounter counts down the seconds until Timer_Tick finishes the activity; the three
     * timeouts count seconds and are advanced by Timer_Tick.
     */
    private short   secondCounter,          //counts seconds
                    deviceSearchTimeout=0,
                    connectionTimeout=0,
                    activityTimeout=0;
    private int     permissionProblemTimeout=0;

    /**
     * Number of 100 ms ticks since startAction, passed to updateProgressbar each tick while a run
     * is active.
     */
    private short progress=0;
    /**
     * Counts the 30 ms ticks of the sample timer; composeSample resets it to 1 when sample 1
     * arrives.
     */
    private static int timerTwoTicks=1;

    /**
     * The Clickable flags say whether releasing on a button may act; the Down flags say whether
     * the current gesture began inside that button and has not left it.
     */
    private boolean
            exitButtonClickable=true,
            printButtonClickable =false,
            startButtonClickable =false,
            exitButtonDown=false,
            printButtonDown=false,
            startButtonDown=false;

    /**
     * Lifecycle markers; onStart reads ActivityonRestart to keep the start and print button state
     * after a restart.
     */
    private static boolean
            ActivityonPause=false,
            ActivityonStop=false,
            ActivityonRestart=false;

    /**
     * Constants written into the settings block by beamDeviceSettings; secsTOerror, minsTOunitOff
     * and secsTOpermission are sent to the device, and secsTOpermission, secsTObluetooth and
     * minsTOappOff also bound local timeouts.
     */
    private static final short spareTwo = 10;
    private static final short spareOne = 33;
    private static final int secsTOpermission = 5;
    private static final short secsTOerror = 5, secsTObluetooth = 13, minsTOappOff = 14, minsTOunitOff = 15;
    private static final short OverPressureL = 2;
    private static final short MinBatteryValueAlarm = 201;
    /**
     * Also shown in the status-2 message as the target pressure in mB.
     */
    static final short PressureLevel = 5;
    /**
     * Counts stop taps during a run; the fifth tap finishes the activity.
     */
    private        short noofExitTaps = 0;
    private static final short maxNoofExitTaps = 5;
    /**
     * Starts at 201 and is set to 10 when code 12 arrives.
     */
    private         short MinBatteryValue_Alarm = MinBatteryValueAlarm;
    /**
     * Divisor that turns raw sample values into display units; 31 by default and 48.7 after code
     * 12.
     */
    private float pixPer_mB = pixPermBar;

    /**
     * Both generators use volume 50 of 100; doAlertTone and doSelectTone both play on ringTone,
     * and alarmTone is only stopped in onDestroy.
     */
    private static final ToneGenerator alarmTone = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
    private static final ToneGenerator ringTone = new ToneGenerator(AudioManager.STREAM_SYSTEM, 50);

    //permissions######################################################################
    private boolean permission_COARSE_granted = false;
    /**
     * Granted flags are set by the checkPermissions methods or by onRequestPermissionsResult; the
     * request codes tell the answers apart there.
     */
    private boolean permission_FINE_granted = false;
    private boolean permission_STORAGE_granted = false;
    private static final int MY_PERMISSION_REQUEST_FINE_LOCATION = 101;
    private static final int MY_PERMISSION_REQUEST_COARSE_LOCATION = 102;
    private static final int MY_PERMISSION_WRITE_EXTERNAL_STORAGE = 103;
    /**
     * Request code for the enable-Bluetooth intent whose answer arrives in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    //END permissions######################################################################

    private boolean locationService = false;
    /**
     * Default for pixPer_mB.
     */
    private static final float pixPermBar = 31.0f;

    public static final boolean debug=false;

     /**
      * 1000 / 60 ≈ 16.67 ms, which the long cast in ConnectedThread.run truncates to a 16 ms
      * sleep.
      */
     private static final float readBluetoothBuffermsDelay = 1000.0f / 60.0f; //msec

    // ARRAY OFFSETS
    public static final int exit_Button = 1;
    /**
     * Button ids passed to otoview.layoutButton; exit_Button is 1, print_Button 2, start_Button 3.
     */
    public static final int print_Button = 2;
    public static final int start_Button = 3;

    // BUTTON STATUS
    public static final int clickable = 0;
    /**
     * Button states passed to otoview.layoutButton: clickable 0, touched 1, inactive 2.
     */
    public static final int touched   = 1;
    public static final int inactive  = 2;

    // PRINT/SAVE ERROR MESSAGE FLAGS
    public static final int noFailure = 0;
    /**
     * Result codes of otoview.shootScreen that makeHardcopy switches on; noFailure is 0.
     */
    public static final int directoryFailure = 1;
    public static final int lengthFailure   = 2;
    public static final int nameFailure     = 3;
    public static final int existFailure    = 4;

    /**
     * Screen areas that onTouchEvent hit-tests; this class only reads them.
     */
    public static RectF startButtonArea,
                        exitButtonArea,
                        printButtonArea,
                        logoArea,
                        graphArea;

    /**
     * Sets up the window, the popups and both timers, then starts the Bluetooth checks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, which is why the title is
        // removed first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.hide();
        }

        currentAPIversion = android.os.Build.VERSION.SDK_INT;
        // The receiver is registered before checkBluetooth can start discovery, so no ACTION_FOUND
        // broadcast is missed.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(myBroadcastReceiver, filter);
        setContentView(R.layout.main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        otoview = findViewById(R.id.otoView);
        otoview.bringToFront();

        //set up popup windows
        setupPopups();
        setupShowdeviceListPopup();

        // 14 × 60 = 840 seconds until Timer_Tick finishes the activity.
        secondCounter = minsTOappOff*secsInoneMin; //14 minutes, then app will be turned off ...
        // Both timers run from here on, before any device is found; their ticks only act once the
        // flags they test are set.
        startTimerOne();//for about 1 second resolution
        startTimerProgress();//for the progress bar during a measurement
        checkBluetooth();

    }   //--- end of onCreate ---

    /**
     * Resets the per-run display state and allocates totalBuffer, which the reader thread and
     * composeSample index.
     */
    @Override
    public void onStart() {
        super.onStart();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        sDT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",Locale.getDefault());

        otoview.testNum=0;
        otoview.netMeasureFound=false;
        errorDetected=false;
        airObstruction=false;
        previousNumber=0;

        // After a restart the button state from before the stop is kept; on a first start both
        // buttons begin unusable.
        if(!ActivityonRestart) {
             startButtonClickable =false;
             printButtonClickable =false;
        }

        // maxSamples = 5 × 60 = 300; totalBufferSize = 300 × 5 + 100 = 1600 entries.
        maxSamples = xAxisSeconds*secsInoneMin;//here, 300
        totalBufferSize = maxSamples * bytesPerSample;
        totalBufferSize += 100;//to make sure that buffer is large enough

        // A new array on each start; the static field is what the reader thread uses.
        totalBuffer = new int[(totalBufferSize)];
        printButtonClickable =false;

        ActivityonRestart=false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ActivityonStop=false;
        ActivityonRestart=true;
    }

    /**
     * Handles the answer to the enable-Bluetooth request: OK runs enableBluetooth again, which now
     * finds the adapter enabled and starts discovery; any other result finishes the activity. The
     * request code is not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode==Activity.RESULT_OK){
            statusField="DEVICE DETECTION...";
            enableBluetooth();
        }else {
             otoview.postInvalidate();
             finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Set on every focus change, gained or lost.
        otoview.netMeasureFound=true;

        // Immersive flags are reapplied each time focus returns, because the system bars can come
        // back while the window is unfocused.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |//removes bottom bar with back, home, ...
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        }
    }

    /**
     * Clears both device lists together so their positions stay aligned, then either finishes when
     * there is no adapter or goes on to enableBluetooth. Also called after a location permission
     * is granted, which restarts the scan.
     */
    private void checkBluetooth() {
        adapterList.clear();
        foundDevices.clear();//one list position indexes both

        // Get an instance of the Bluetooth adapter
        myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (myBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available on this system", Toast.LENGTH_LONG).show();
            finish();
        } else {
            enableBluetooth();
        }
    }

    /**
     * Modal dialog with a single OK button that finishes the activity; it is not cancelable, so
     * the user must press OK.
     */
    private void buildAlertMessageNoLocationService() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Bluetooth LE technology needs location services,\nplease switch on location service and restart the app.")
                .setCancelable(false)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                        locationService = false;
                        finish();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reads the system location mode; a missing setting counts as off. When location is off, the
     * dialog that ends the app is shown.
     */
    private void checkLocationServiceEnabled() {
        int locationMode;
        boolean locationService;

        try {
            locationMode = Settings.Secure.getInt(getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            locationMode = Settings.Secure.LOCATION_MODE_OFF;
        }
        locationService = (locationMode != Settings.Secure.LOCATION_MODE_OFF);

        if (locationService) {
            this.locationService = true;
        } else {
            statusField = "ONLY THE USER CAN ENABLE LOCATION SERVICES";
            this.locationService = false;
            buildAlertMessageNoLocationService();
        }
    }

    /**
     * Returns whether scanning may go ahead. On API 29 and above only fine location is checked, on
     * API 23 to 28 only coarse location, and below 23 both flags are set to true and the
     * location-service state is returned. Below API 19 locationService is false, so the result is
     * false.
     */
    private boolean initializeBluetooth() {
        if (currentAPIversion >= android.os.Build.VERSION_CODES.KITKAT) {
            checkLocationServiceEnabled();
        } else {
            this.locationService = false;
        }
        if (locationService) {/* permissions start */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                checkPermissions_ACCESS_FINE_LOCATION(); //check and add: permission_FINE_granted
                // While a permission request is pending the flag is still false, so this returns
                // false; the answer arrives later in onRequestPermissionsResult.
                return permission_FINE_granted && locationService;
            }
            permission_FINE_granted = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermissions_ACCESS_COARSE_LOCATION();//check and add: permission_COARSE_granted
                return permission_COARSE_granted && locationService;
            }
            permission_COARSE_granted = true;
        }  /* permissions END */
        return locationService;
    }

    /**
     * When Bluetooth is on, runs the location and permission checks, shows the app version and
     * starts discovery; discovery is started whatever initializeBluetooth returns. When Bluetooth
     * is off, asks the user to enable it and continues in onActivityResult.
     */
    private void enableBluetooth() {
        if (myBluetoothAdapter.isEnabled()) {
            initializeBluetooth();

            PackageManager packageManager = getPackageManager();
            // Shown as is if the package info lookup throws, and versionName then stays unset.
            String information = "no s/w version information found";
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                versionName = packageInfo.versionName;
                information = "s/w version: " + versionName +" (API "+ currentAPIversion + ")";
            } catch (PackageManager.NameNotFoundException e) {
            }
            Toast.makeText(this, information , Toast.LENGTH_SHORT).show();
            startDevicesearch();
        } else {
            // Device does not have bluetooth enabled, enable it before listing devices
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            statusField= getString(R.string.WAITDevice);
        }
    }

    /**
     * Resets the search timeout that Timer_Tick counts in seconds and marks the search as running;
     * results arrive in myBroadcastReceiver.
     */
    private void startDevicesearch() {
            deviceSearchTimeout = 0;
            deviceSearchRunning = true;
            // A call while discovery is already running restarts it.
            if (!myBluetoothAdapter.isDiscovering()) {//if not already doing a discovery then it is started, here
                myBluetoothAdapter.startDiscovery(); // broadcastReceiver does the rest
            }else{
                myBluetoothAdapter.cancelDiscovery();
                myBluetoothAdapter.startDiscovery();
            }
    }

    /**
     * Asks for a single permission; the answer comes back in onRequestPermissionsResult under
     * permissionRequestCode.
     */
    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this,   new String[]{permissionName}, permissionRequestCode);
    }

    /**
     * Dialog whose OK button requests the permission with request code 0, which
     * onRequestPermissionsResult handles in its default branch.
     */
    private void showExplanation(String title, String message, final String permission, final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermission(permission, 0);
                    }
                });
        builder.create().show();
    }

    /**
     * OK runs okListener; Cancel only closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    // check and request permissions
    private void checkPermissions_WRITE_EXTERNAL_STORAGE() {
        // Below API 23 the permission counts as granted. When a request is sent,
        // permission_STORAGE_granted keeps its earlier value, so the caller does not open the save
        // popup; a grant opens it from onRequestPermissionsResult instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                doAlertTone(50);
                statusField="GRANT PERMISSION FOR - STORAGE - FIRST!";
                // dialog asks for permission, the result arrives in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,   new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_WRITE_EXTERNAL_STORAGE);
            } else {
                permission_STORAGE_granted = true;
            }
        }else{
            permission_STORAGE_granted = true;
        }
    }

    /**
     * Below API 23 the permission counts as granted; otherwise a missing permission sounds a tone,
     * shows a message and requests it, leaving permission_COARSE_granted unchanged until the
     * answer arrives.
     */
    private void checkPermissions_ACCESS_COARSE_LOCATION() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                doAlertTone(50);
                statusField="GRANT PERMISSION FOR - LOCATION - FIRST!";
                // dialog asks for permission, the result arrives in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,   new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSION_REQUEST_COARSE_LOCATION);
            } else {
                Log.d(TAG, "PERMISSION FOR ACCESS_COARSE_LOCATION GRANTED!!");
                permission_COARSE_granted = true;
            }
        }else{
            permission_COARSE_granted = true;
        }
    }

    /**
     * Acts only on API 29 and above; on older systems it leaves permission_FINE_granted unchanged.
     */
    private void checkPermissions_ACCESS_FINE_LOCATION() {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
             if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                 statusField="GRANT APP PERMISSION FOR - FINE-LOCATION - FIRST!";

                 doAlertTone(50);
                 // dialog asks for permission, the result arrives in onRequestPermissionsResult
                 ActivityCompat.requestPermissions(this,   new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_REQUEST_FINE_LOCATION);
             } else {
                 permission_FINE_granted = true;
             }
         }
    }

    /**
     * Saves the graph through otoview.shootScreen and maps its result code to a status message and
     * the hardcopy flags. Directory failures and I/O errors set hardcopyDone, so the print button
     * is deactivated when the popup closes; length, name and exist failures leave hardcopyDone
     * false and keep the button usable for another try.
     */
    private void makeHardcopy() {
        try {
            switch (otoview.shootScreen()) {
                case noFailure: statusField = "SAVE DONE";
                    hardcopyDone = true;
                    hardcopyProblem = false;
                    break;
                case directoryFailure:
                    ringTone.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 100);
                    statusField = "ACCESS TO THE DIRECTORY FAILED (PERMISSION DENIED?)";
                    hardcopyDone = true;
                    hardcopyProblem = false;
                    break;
                case lengthFailure:
                    ringTone.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 100);
                    statusField = "ENTER A VALID FILENAME";
                    hardcopyDone = false;
                    break;
                case nameFailure:
                    ringTone.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 100);
                    statusField = "'" + otoview.fileName + "' IS NOT VALID NAME";
                    hardcopyDone = false;
                    break;
                case existFailure:
                    ringTone.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 100);
                    statusField = "FILE '" + otoview.fileName + ".png' ALREADY EXISTS";
                    hardcopyDone = false;
                    break;
                default:
                    ringTone.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 100);
                    break;
            }
            // postInvalidate redraws the view with the new status text.
            otoview.postInvalidate();//statusline should be updated
        } catch (IOException e) {
            statusField = "CREATION OF FILE FAILED (PERMISSION?)";
            hardcopyDone = true;
            hardcopyProblem = false;
            ringTone.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 100);
        }
    }

    /**
     * Builds a new device list window each time it is called, closing the info popup first so only
     * one popup is visible. Choosing an entry selects the device at the same position in
     * foundDevices and starts the connection through deviceSelected.
     */
    private void showDeviceListPopup() {
        float textHeight;

        if (popupInfoCursor.isShowing()){
            popupInfoCursor.dismiss();
        }
        TextView text = deviceListlayout.findViewById(R.id.headText);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, otoview.buttonCapTextSize);
        textHeight = text.getTextSize();

        // Width is 40 character widths and the height on 573 is 10 header text heights.
        float popupWidth = (otoview.PopupTextWidth) * 40;

        popupDevices = new PopupWindow(deviceListlayout, (int)popupWidth, 10*(int)textHeight, true);
        popupDevices.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDevices.setFocusable(true);
        popupDevices.setTouchable(true);
        popupDevices.setOutsideTouchable(true);

        popupDevices.showAtLocation(deviceListlayout, Gravity.CENTER, 0, 0);

        // Cleared while the list is open so that Timer_Tick counts the search timeout and a touch
        // on the graph area can reopen the list.
        BlueToothDeviceSelected=false;
        devicelistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Both lists are appended together by the receiver, so position indexes
                // foundDevices as well.
                selectedDevice = position;
                statusField = "DEVICE '"+adapterList.getItem(selectedDevice)+"' SELECTED";
                otoview.postInvalidate();
                popupDevices.setFocusable(false);
                popupDevices.setOutsideTouchable(true);
                if (popupDevices.isShowing()){
                    popupDevices.dismiss();
                }
                myDevice = foundDevices.get(position);
                Log.e(TAG, "Connecting to: " + position + " - " + myDevice.getName() + " - " + myDevice.getAddress());
                otoview.postInvalidate();
                deviceSelected();
            }
        });
        // Every touch restarts the search timeout so the list does not time out while the user is
        // working with it. Returning false lets the list still receive the touch; an item click
        // runs afterwards and replaces the "NO DEVICE SELECTED" status.
        popupDevices.setTouchInterceptor(new View.OnTouchListener()    {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                    deviceSearchTimeout=0;
                    statusField = "NO DEVICE SELECTED";
                    return false;
                }else{
                    if (event.getAction()==MotionEvent.ACTION_DOWN){//being pushed now
                        deviceSearchTimeout=0;//keep the search from timing out while touched
                    }
                }
                return false;
            }
        });

    }

    //---- construct new connect socket and start it ----
    private synchronized void connect() {
        // Synchronized on the activity, like connected(), so starting a connect and starting the
        // reader do not interleave.
        Log.e(TAG, "Connecting to: " + myDevice.getName() + " - " + myDevice.getAddress());
        connectThread = new ConnectThread(myDevice);
        connectThread.start();
    }

    //---- start the thread handling the connected Rfcomm socket ----
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // Runs on the ConnectThread after its connect succeeds and starts the reader thread, which
        // then owns reading from the socket.
        Log.e(TAG, "Connected to: " + device.getName() + " - " + device.getAddress());
        // Clearing this flag lets Timer_Tick send the settings block once the reader has set
        // isConnected.
        deviceSettingsHaveBeenSent = false;//settings go out once per connection
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();//direct into run
    }

    /**
     * Opens the RFCOMM socket on its own thread, because connect blocks until it succeeds or
     * fails.
     */
    private class ConnectThread extends Thread {

        private final BluetoothSocket mmSocket;

        /**
         * Also stores the device and the socket in the outer fields, so closeBluetoothSocket can
         * close this socket before the connect returns.
         */
        public ConnectThread(BluetoothDevice device) {

            myDevice =device;

            BluetoothSocket tmp = null;
            // Get a BluetoothSocket for a connection with the given BluetoothDevice
            try {
                tmp = myDevice.createInsecureRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {
                Log.e(TAG, "Socket's create() method failed", e);
            }
            // If socket creation threw, mmSocket and socket are both null.
            mmSocket = tmp;
            socket = tmp;//closeBluetoothSocket closes it, also while the connect is pending
        }

        @Override
        public void run() {
        Log.d(TAG, "Begin connectThread");

        // Cancel discovery because it will slow down the connection
        myBluetoothAdapter.cancelDiscovery();

            // Discovery is cancelled before connecting, as discovery slows the connection.
            try {
                // Connect to the remote device through the socket. This call blocks
                // until it succeeds or throws an exception.
                mmSocket.connect();
            } catch (IOException connectException) {
                // Unable to connect; close the socket and return.
                try {
                    mmSocket.close();
                } catch (IOException closeException) {
                    Log.e(TAG, "Could not close the client socket", closeException);
                }
                // A failed connect ends the thread without any message; Timer_Tick's connection
                // timeout reports it after more than 10 seconds and reopens the list.
                return;
            }
            // The connection attempt succeeded. Perform work associated with
            // the connection in a separate thread.
            connected(mmSocket, myDevice);
        }

        // Closes the client socket and causes the thread to finish.
        public void cancel() {
            // Closing the socket makes a pending connect throw, which ends run.
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Could not close the client socket", e);
            }
        }
    }

    //---------------------- WRITE -------------------------------------------------------
    private void writeByteBLT(short byteToBLT){
        // OutputStream.write sends only the low 8 bits of the value, so each short goes out as one
        // byte. It needs connected() to have run, otherwise connectedThread is null.
        connectedThread.writeByte(byteToBLT);
    }
    //------------------------------------------------------------------------------------

    private void statusUpdate() {
        // Acts on the byte just stored. Values 1 to 11 are status codes; any other value is read
        // as a battery level, but only while the status is "DONE", that is after code 11. With the
        // default thresholds a battery byte of 202 is not below 200 but is below 204, so it gives
        // a short tone, sets lowBattery, lights the green LED and draws the battery.
        switch (totalBuffer[totalIndex]) {
            default:
                if (statusField.equals("DONE")) {
                    // Below MinBatteryValue_Down the LED turns red and toolowBattery is set, which
                    // status 7 later turns into exit-only.
                    if (totalBuffer[totalIndex] < MinBatteryValue_Down) {
                        otoview.errorStatusColour();
                        doAlertTone(5);
                        otoview.displayLed(OtoView.redOn);
                        toolowBattery = true;

                    } else {
                        if (totalBuffer[totalIndex] < MinBatteryValue_Prior) {
                            doAlertTone(1);
                            lowBattery = true;
                        }
                        otoview.displayLed(OtoView.greenOn);
                        otoview.constructBattery(totalBuffer[totalIndex]);
                    }
                }
                break;

            case 1: statusField="AIR IN";
                    otoview.postInvalidate();
                    break;

            // Status 2 stops the sample display at once, so no further samples are drawn for this
            // run.
            case 2: otoview.errorStatusColour();
                    statusField="TARGET PRESSURE ("+PressureLevel+"mB) NOT REACHED";
                    doAlertTone(50);
                    otoview.postInvalidate();
                    displaySamples=false;
                    break;

            case 3: statusField="STABILIZING PRESSURE";
                    otoview.postInvalidate();
                    break;

            case 4: statusField="MEASURING";
                    otoview.displayLed(OtoView.redOn);
                    otoview.postInvalidate();
                    break;

            // Status 5 makes the print button usable, so the run's graph can be saved.
            case 5: statusField="FINISHED";
                    otoview.layoutButton(print_Button,getApplication().getResources().getString(R.string.printDEVICE),clickable);
                    printButtonClickable =true;
                    otoview.postInvalidate();
                    break;

            case 6: statusField="UNKNOWN";
                    otoview.postInvalidate();
                    break;

            case 7: otoview.defaultStatusColour();
                    // This is the reader thread, the one that shows the samples: the stored ones
                    // are shown here, so that ready does not appear before samples max is reached.
                    int shownUpTo;
                    // Keeps calling composeSample until a call no longer moves bufferPointer or
                    // the display stops, so every complete stored sample is drawn before "READY".
                    do { shownUpTo = bufferPointer; composeSample(); } while (displaySamples && bufferPointer != shownUpTo);
                    statusField = "READY";
                    doSelectTone(30);
                    BLTdeviceActive =false;
                    startButtonClickable =true;

                    // With maxSamples = 300 this tests the last sample: four y-axis segments or
                    // more gives green, otherwise orange unless the run was terminated.
                    if (otoview.pressureVal[maxSamples]/ otoview.yAxisSegmentSize>=4) {
                        otoview.displayLed(OtoView.greenOn);
                    }else{
                        if (!terminated){
                                otoview.displayLed(OtoView.orangeOn);
                        }
                    }
                    // The too-low check comes second, so its shutdown message replaces the
                    // low-battery message and exitOnly is set.
                    if (lowBattery){
                        statusField = "READY, BUT VERY LOW BATTERY POWER!";
                    }
                    if (toolowBattery){
                        statusField= "LOW ENERGY, DEVICE SHUTDOWN ";
                        otoview.errorStatusColour();
                        exitOnly = true;
                    }
                    otoview.postInvalidate();
                    break;

            // Status 8 marks the run as terminated and stops the display; the LED stays red at
            // status 7 because of the terminated check there.
            case 8: statusField = "TERMINATED";
                    terminated=true;
                    displaySamples=false;
                    otoview.displayLed(OtoView.redOn);
                    otoview.postInvalidate();
                    break;

            // airObstruction lets Timer_Tick show the deflate hint once the run has been inactive
            // for more than 5 seconds.
            case 9: otoview.errorStatusColour();
                    statusField = "PRESSURE UNSTABLE OR OBSTRUCTION";
                    doAlertTone(50);
                    airObstruction=true;
                    terminated=true;
                    otoview.displayLed(OtoView.redOn);
                    otoview.postInvalidate();
                    break;

            case 10:statusField = "UNKNOWN";
                    otoview.postInvalidate();
                    break;

            // Code 11 clears both battery flags, and the byte after it is then judged as a battery
            // reading by the default branch.
            case 11: statusField = "DONE";
                    lowBattery = false;
                    toolowBattery =false;
                    otoview.postInvalidate();
                    break;
        }
    }

    /**
     * Inflates the device list layout and creates the adapter and device list that the receiver,
     * showDeviceListPopup and checkResponse share.
     */
    private void setupShowdeviceListPopup(){
        inflaterDevices =(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        deviceListlayout =inflaterDevices.inflate(R.layout.popupdevicelist, linearLayout);

        foundDevices = new ArrayList<>();
        adapterList=new ArrayAdapter<>(this, R.layout.setdevicelist);
        adapterList.clear();
        selectedDevice=0;
        BlueToothDeviceSelected=false;

        devicelistView= deviceListlayout.findViewById(R.id.BTdeviceList);
        devicelistView.setAdapter(adapterList);
        devicelistView.clearChoices();
    }

    /**
     * Inflates the info layout and shows it centred with the header, the app version, the device
     * name and two further lines.
     */
    private void showCursorInfoPopup() {
        inflaterCursorInfo =(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        cursorInfoLayout =inflaterCursorInfo.inflate(R.layout.popupcursorinfo, linearLayout);

        TextView[] Labels = new TextView[7];

        Labels[0] = cursorInfoLayout.findViewById(R.id.infoHead);
        Labels[1] = cursorInfoLayout.findViewById(R.id.stripeLine);
        Labels[2] = cursorInfoLayout.findViewById(R.id.infoLine01);
        Labels[3] = cursorInfoLayout.findViewById(R.id.infoLine02);
        Labels[4] = cursorInfoLayout.findViewById(R.id.infoLine03);
        Labels[5] = cursorInfoLayout.findViewById(R.id.infoLine04);
        Labels[6] = cursorInfoLayout.findViewById(R.id.infoLine05);

        // All labels get the button caption size; labels from index 2 on are indented by 3.5
        // character widths.
        for (byte index = 0; index < Labels.length; ++index) {
            Labels[index].setTextSize(TypedValue.COMPLEX_UNIT_PX, otoview.buttonCapTextSize);
            if (index>1){
                Labels[index].setPadding((int)(otoview.PopupTextWidth*3.5),0,0,0);
            }
        }

        float textSize = Labels[1].getTextSize();//stripe width
        // Width is the stripe label's character count times the character width; the height on 839
        // is 11 text heights.
        int popupWidth =(int) (Labels[1].length()*otoview.PopupTextWidth);
        popupInfoCursor = new PopupWindow(cursorInfoLayout, popupWidth , (int)(11*textSize), true);

        popupInfoCursor.setContentView(cursorInfoLayout);

        //Make Inactive Items Outside Of PopupWindow
        popupInfoCursor.setFocusable(false);

        popupInfoCursor.setOutsideTouchable(true);
        popupInfoCursor.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // display the popup in the center
        popupInfoCursor.showAtLocation(cursorInfoLayout, Gravity.CENTER, 0, 0);

        String HEAD=getString(R.string.infoLine1)+" "+getString(R.string.info_at);
        SpannableStringBuilder str = new SpannableStringBuilder(HEAD);
        // Each line gets a tab stop one third into the popup minus one text height, so the parts
        // after a tab line up.
        str.setSpan(new TabStopSpan.Standard(popupWidth / 3 - (int) (textSize)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Labels[2].setText(str, TextView.BufferType.SPANNABLE);

        String SOFTWARE=getString(R.string.infoLine2)+" "+versionName+" "+getString(R.string.bluetooth);
        str = new SpannableStringBuilder(SOFTWARE);
        str.setSpan(new TabStopSpan.Standard(popupWidth/3-(int)(textSize)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Labels[3].setText(str, TextView.BufferType.SPANNABLE);

        String CONNECTION=getString(R.string.infoLine3)+" "+deviceName;
        str = new SpannableStringBuilder(CONNECTION);
        str.setSpan(new TabStopSpan.Standard(popupWidth/3-(int)(textSize)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Labels[4].setText(str, TextView.BufferType.SPANNABLE);

        String MEASURED=getString(R.string.infoLine4)+" "+getString(R.string.pressurevalue);
        str = new SpannableStringBuilder(MEASURED);
        str.setSpan(new TabStopSpan.Standard(popupWidth/3-(int)(textSize)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Labels[5].setText(str, TextView.BufferType.SPANNABLE);

        String COPY=getString(R.string.infoLine5)+" "+getString(R.string.copyright);
        str = new SpannableStringBuilder(COPY);
        str.setSpan(new TabStopSpan.Standard(popupWidth/3-(int)(textSize)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Labels[6].setText(str, TextView.BufferType.SPANNABLE);

        //when pressed, window is closed
        popupInfoCursor.setTouchInterceptor(new View.OnTouchListener()    {
            // A touch down plays a tone and is consumed, so it does not reach the views inside the
            // popup.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performClick();
                    doSelectTone(50);
                    return true;
                }else{
                    return false;
                }
            }      });
    }

    /**
     * The layouts are still null when this runs, so these 10 × 10 windows only give
     * showDeviceListPopup, Timer_Tick and the receiver a window to call isShowing and
     * isOutsideTouchable on.
     */
    private void setupPopups(){
        popupInfoCursor = new PopupWindow(cursorInfoLayout, 10 , 10, true);
        popupDevices     = new PopupWindow(deviceListlayout, 10 , 10, true);
        popupGraphsave  = new PopupWindow(graphSavelayout, 10 , 10, true);
    }

    /**
     * Implements press, drag-away and release for the three buttons: ACTION_DOWN inside a usable
     * button shows it touched and sets its Down flag, ACTION_MOVE outside restores it and clears
     * the flag, and ACTION_UP acts only when the flag is still set and the finger is still inside.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x, y;
        int action;

            x = event.getX();
            y = event.getY();
            action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The graph area reopens the device list only while no device is chosen, the app
                // is not exit-only and at least one device was found.
                if (graphArea.contains(x,y) && !BlueToothDeviceSelected && !exitOnly && !foundDevices.isEmpty()) {
                    doSelectTone(50);
                    statusField="SELECT A DEVICE";
                    showDeviceListPopup();
                    return true;
                }

                if (logoArea.contains(x,y)) {
                    showCursorInfoPopup();
                    doSelectTone(40);
                    return true;
                }

                // The exit button's caption depends on the state: exit-only, stop during a run, or
                // plain exit.
                if (exitButtonArea.contains(x,y)) {
                    if (exitOnly){
                        otoview.layoutButton(exit_Button,getString(R.string.exitOnlyDEVICE),touched);
                    }else {
                        if (BLTdeviceActive) {
                            otoview.layoutButton(exit_Button, getString(R.string.stopDEVICE), touched);
                        }else{
                            otoview.layoutButton(exit_Button, getString(R.string.exitDEVICE), touched);
                        }
                    }
                    exitButtonDown = true;
                }

                // Print and start respond only while their Clickable flags are set; otherwise a
                // press leaves them unchanged.
                if (printButtonArea.contains(x,y)) {
                    if(printButtonClickable) {
                        doSelectTone(40);
                        otoview.layoutButton(print_Button, getString(R.string.printDEVICE), touched);
                        printButtonDown = true;
                    }
                }

                if (startButtonArea.contains(x,y)) {
                    if(startButtonClickable) {
                        otoview.layoutButton(start_Button, getString(R.string.startDEVICE), touched);
                        startButtonDown = true;
                    }
                }
                   return true;

            case MotionEvent.ACTION_MOVE:
                if (!exitButtonArea.contains(x,y) && exitButtonDown) {
                    if (exitOnly){
                        otoview.layoutButton(exit_Button,getString(R.string.exitOnlyDEVICE),clickable);
                    }else {
                        if (BLTdeviceActive) {
                            otoview.layoutButton(exit_Button, getString(R.string.stopDEVICE), clickable);
                        }else{
                            otoview.layoutButton(exit_Button, getString(R.string.exitDEVICE), clickable);
                        }
                    }
                    exitButtonDown = false;
                }

                if (!printButtonArea.contains(x,y) && printButtonDown) {
                    if (printButtonClickable) {
                        otoview.layoutButton(print_Button, getString(R.string.printDEVICE), clickable);
                    }else{
                        otoview.layoutButton(print_Button, getString(R.string.printDEVICE), inactive);

                    }
                    printButtonDown = false;
                }
                if (!startButtonArea.contains(x,y) && startButtonDown) {
                    if (startButtonClickable) {
                        otoview.layoutButton(start_Button, getString(R.string.startDEVICE), clickable);
                    }else{
                        otoview.layoutButton(start_Button, getString(R.string.startDEVICE), inactive);
                    }
                    startButtonDown = false;
                }
                return true;

            case MotionEvent.ACTION_UP:
                // Up on the exit button during a run sends 24 and counts the tap, keeping the
                // socket open; when idle it finishes the activity, and onDestroy then closes the
                // socket.
                if (exitButtonArea.contains(x,y)) {
                    if (exitButtonDown) {
                        exitButtonDown=false;
                        //  if measurement in progress, it is terminated here, the socket stays open
                        if (BLTdeviceActive) {
                            otoview.layoutButton(exit_Button,getString(R.string.stopDEVICE),touched);
                            writeByteBLT((short) 24);

                            noofExitTaps++;
                            // The fifth stop tap within a run finishes the activity even though
                            // the run is still active.
                            if (noofExitTaps >= maxNoofExitTaps) {
                                finish();
                            }
                        }else{
                            if (BLTdeviceConnected){
                                otoview.layoutButton(exit_Button, getString(R.string.shutdownDEVICE), touched);
                                BlueToothDeviceSelected=false;
                            }
                            otoview.postInvalidate();
                            finish();
                        }
                    }
                }

                if (printButtonArea.contains(x,y)) {
                    if (printButtonDown) {
                        printButtonDown=false;
                        otoview.layoutButton(print_Button,getString(R.string.printDEVICE),clickable);
                        // On API 23 and above, the first press without the storage permission only
                        // requests it; a grant then opens the popup from
                        // onRequestPermissionsResult.
                        checkPermissions_WRITE_EXTERNAL_STORAGE();
                        if (permission_STORAGE_granted){
                            showGraphSavePopup();
                        }
                    }
                }

                if (startButtonArea.contains(x,y)) {
                        if (startButtonDown) {
                            startButtonDown=false;
                            // The start flag is cleared before startAction, so a second press
                            // cannot start another run until status 7 or Timer_Tick sets it again.
                            if(startButtonClickable) {
                            	doSelectTone(40);
                                startButtonClickable =false;
                                otoview.layoutButton(start_Button,getString(R.string.waitDevice),inactive);
                                otoview.constructGraphOutline();
                                otoview.postInvalidate();

                                statusField="START...";
                                startAction();
                            }
                        }
                    return true;
                }
                return true;
        }
        return false;
    }

    /**
     * Builds a new save window with a file-name field preset to otoview.fileName. Enter saves
     * through makeHardcopy and closes the window; a touch down inside copies the typed name to
     * otoview.fileName.
     */
    private void showGraphSavePopup(){
        inflaterGraphsave =(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        graphSavelayout =inflaterGraphsave.inflate(R.layout.popupsavegraph, linearLayout);

        TextView   text = graphSavelayout.findViewById(R.id.headText);
        final EditText textEntry = graphSavelayout.findViewById(R.id.nameOftheFile);

        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, otoview.buttonCapTextSize);
        textEntry.setTextSize(TypedValue.COMPLEX_UNIT_PX, otoview.buttonCapTextSize);

        int popupLineHeight = (int)otoview.PopupTextWidth;
        final int height = (int)text.getTextSize() * 6;
        final int popupWidth = popupLineHeight * 40;

        // Characters removed from the file name as soon as they are typed.
        final String[] refusedCharacters={"\"","/","*","?",":","<",">","\\","|"};

        textEntry.setTextColor(getApplication().getResources().getColor(R.color.blackColor));

        // hardcopyReenter is set by Timer_Tick when a save must be retried; it picks the prompt
        // and is cleared for the next open.
        if(hardcopyReenter) {
            text.setText(getString(R.string.renterFilename));
        }else{
            text.setText(getString(R.string.enterFilename));
        }
        hardcopyReenter=false;

        textEntry.setText(otoview.fileName);
        // Puts the cursor after the preset name so typing appends to it.
        textEntry.setSelection(textEntry.getText().length());
        textEntry.invalidate();
        popupGraphsave = new PopupWindow(graphSavelayout, popupWidth, height, true);
        popupGraphsave.setContentView(graphSavelayout);
        popupGraphsave.setFocusable(true);
        popupGraphsave.setTouchable(true);
        popupGraphsave.setOutsideTouchable(true);
        popupGraphsave.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)textEntry.getLayoutParams();
        param.setMargins(2*popupLineHeight, 0, 2*popupLineHeight, 0);
        textEntry.setLayoutParams(param);
        textEntry.setPadding(popupLineHeight,height/6,popupLineHeight,5);//from left, top, right, bottom
        textEntry.setEnabled(true);
        popupGraphsave.showAtLocation(graphSavelayout, Gravity.CENTER, 0, 0);

        popupGraphsave.setTouchInterceptor(new View.OnTouchListener()    {
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                // Coordinates outside the popup's width and height mean a touch outside, which
                // only sets a hint in the status line.
                if (x < 0 || x > popupWidth || y < 0 || y > height){
                    statusField="PRESS SAVE BUTTON TO RESUME";
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performClick();
                    doSelectTone(50);
                    popupGraphsave.setFocusable(false);
                    otoview.layoutButton(print_Button,getApplication().getResources().getString(R.string.printDEVICE),clickable);
                    otoview.fileName = textEntry.getText().toString();
                }

                popupGraphsave.setFocusable(false);
                return false;
            }
        });

        // Deleting a refused character fires afterTextChanged again inside this call. That inner
        // call finds no refused character and writes "AWAITING COMPLETION...", and the outer call
        // then writes the refusal message, so the refusal is what stays. Typing "a/b" gives "ab"
        // and names "/".
        textEntry.addTextChangedListener(new TextWatcher() {
            int position=0;
            boolean fault=false;

            public void afterTextChanged(Editable s) {

                for (int index=0; index<refusedCharacters.length; index++){
                    if (textEntry.getText().toString().contains(refusedCharacters[index])) {
                        doSelectTone(50);
                        position = textEntry.getText().toString().indexOf(refusedCharacters[index]);
                        // Removes the refused character, wherever it was typed. The delete fires
                        // afterTextChanged again, so this repeats until no refused character
                        // remains.
                        textEntry.getText().delete(position, position + 1);
                        fault = true;
                        // position now indexes refusedCharacters, for the message below.
                        position = index; //remember which character was refused
                        break;
                    }
                }
                if (fault){
                    statusField="CHARACTER ("+refusedCharacters[position]+") NOT ALLOWED IN A FILENAME";
                    fault=false;
                }else{
                    statusField="AWAITING COMPLETION...";
                }
                otoview.postInvalidate();
            }

            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void  onTextChanged (CharSequence s, int start, int before, int count){
            }
        });

        //init listener for input data
        textEntry.setOnKeyListener(new View.OnKeyListener() {
            // Enter stores the name, saves, hides the keyboard and closes the popup; only a save
            // that set hardcopyDone deactivates the print button.
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyevent) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    otoview.fileName = textEntry.getText().toString();
                    makeHardcopy();

                    popupGraphsave.setFocusable(false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textEntry.getWindowToken(), 0);

                    popupGraphsave.dismiss();

                    if (hardcopyDone) {
                        otoview.layoutButton(print_Button, getApplication().getResources().getString(R.string.printDEVICE), inactive);
                        printButtonClickable =false;
                    }
                    handled = true;
                }
                return handled;
            }
        });

    }

    /**
     * Sends byte 23 after 50 ms and the 14-byte settings block after 200 ms, both on the UI thread
     * through beamHandler. It also sets totalIndex back to 0, so the device's reply is stored at
     * index 1 where checkResponse reads it.
     */
    private void beamDeviceSettings() {
        totalIndex=0;

        //BLUETOOTH SIDE
        final short[] deviceSettingsBuffer = new short[15];
        beamHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            writeByteBLT((short)23);
            }
        }, 50);

            // Index 7 carries MinBatteryValue_Prior: 204 by default, 35 after code 12.
            deviceSettingsBuffer[0]=spareTwo;
            deviceSettingsBuffer[1]=PressureLevel;         //pressure level
            deviceSettingsBuffer[2]=OverPressureL;
            deviceSettingsBuffer[3]=secsInoneMin;
            deviceSettingsBuffer[4]=secsTOerror;
            deviceSettingsBuffer[5]=minsTOunitOff;      //minutes till HW switch off
            deviceSettingsBuffer[6]=secsTOpermission;
            deviceSettingsBuffer[7]=MinBatteryValue_Prior;
            deviceSettingsBuffer[8]=spareOne;
            deviceSettingsBuffer[9]=spareTwo;

        //create a checksum over deviceSettingsBuffer[1..9]
        int    crc = 0xFFFF;
        // deviceSettingsBuffer.length - 5 = 10, so the checksum covers indices 1 to 9 and leaves
        // index 0 out.
        for(byte byteIndex=1;byteIndex<deviceSettingsBuffer.length-5;byteIndex++) {
            // crc is never masked to 16 bits, but only left shifts and XORs with values below
            // 65536 are used, so bits above 15 never feed back into bits 0 to 15, which are all
            // that 1202 and 1203 send.
            crc ^= deviceSettingsBuffer[byteIndex] << 8;
            for (byte i = 0; i < 8; i++) {
                if ((crc & 0x8000) > 0) {
                    crc = (crc << 1) ^ 0x1021;//CRC-16, polynomial 0x1021
                }else{
                    crc = (crc << 1);
                }
            }
        }

        // The final inversion follows the start value 0xFFFF.
        crc = crc^0xFFFF;

        deviceSettingsBuffer[10] = (short)((crc >> 8) & 255);   //high byte of crc
        deviceSettingsBuffer[11] = (short)( crc       & 255);   //low byte of crc

        deviceSettingsBuffer[12] = 31;
        beamHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Sends indices 0 to 13, 14 bytes in all; index 13 is never assigned and goes out
                // as 0, and index 14 is not sent.
                for (byte index = 0; index <= 13; index++) {
                     writeByteBLT(deviceSettingsBuffer[index]);
                }
            }
        }, 200);

        // The flag is set now, before the posted writes run, so Timer_Tick does not start a second
        // block while these wait.
        deviceSettingsHaveBeenSent = true;
    }//end beamDeviceSettings

    /**
     * All per-run state is reset and BLTdeviceActive set before 22 starts the unit, since the
     * reader thread and both timers test that flag.
     */
    private void startAction()
    {
        printButtonClickable = false;
        hardcopyProblem = false;
        hardcopyDone = false;
        hardcopyReenter = false;

        sampleNumber=0;
        sampleValue=0;
        noofExitTaps=0;
        activityTimeout=0;
        progress=0;
        previousNumber=0;
        totalIndex=0;
        sampleDelay=0;
        displaySamples=false;

        secondCounter = minsTOappOff*secsInoneMin; //14 minutes, then app will be turned off ...

        airObstruction=false;
        exitOnly=false;
        errorDetected=false;

        otoview.layoutButton(print_Button,getApplication().getResources().getString(R.string.printDEVICE),inactive);
        otoview.layoutButton(exit_Button,getString(R.string.stopDEVICE),clickable);
        otoview.fileName="";
        otoview.displayLed(OtoView.greenOff);
        otoview.testNum = otoview.testNum + 1;
        terminated=false;
        // Clears indices 0 to maxSamples, 301 entries, because sample numbers run from 1 to
        // maxSamples and slot 0 is filled from sample 1.
        for(int i=0;i<=maxSamples;i++)
        {
            otoview.pressureVal[i]=0;
        }

        // The whole buffer is zeroed, so no old marker can be taken for a sample of the new run.
        for (int i = 0; i < (totalBufferSize)  ; ++i)
        {
            totalBuffer[i] = 0;
        }
        // sampleDelay was set to 0 above, so the reader again stores five markers before the
        // display starts.
        availableBLT=0;
        sDT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",Locale.getDefault());
        BLTdeviceActive =true;
        writeByteBLT((short)22);//Start measurement, once the reader's buffer is reset
    }

    /**
     * Marks the device as chosen, which stops the search timeout and starts the connection timeout
     * in Timer_Tick, and starts ConnectThread.
     */
    private void deviceSelected(){
        BlueToothDeviceSelected=true;
        doSelectTone(100);
        Toast.makeText(this, adapterList.getItem(selectedDevice), Toast.LENGTH_LONG).show();
        statusField="CONNECTING TO '"+adapterList.getItem(selectedDevice)+"', WAIT...";
        connectionTimeout=0;

        connect();
    }

    /**
     * Non-blocking; durations are in milliseconds, as in doAlertTone.
     */
    private void doSelectTone(int duration){//in msec
        //audible feedback
        ringTone.startTone(ToneGenerator.TONE_CDMA_HIGH_SSL,duration);
    }

    private void doAlertTone(int duration) {//in msec
        //audible feedback
           ringTone.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT,duration);
    }

    //Timer for the progress bar
    private void startTimerProgress(){
        // Ticks every 100 ms from a timer thread and hands each tick to the UI thread.
        TimerTwo = new Timer();
        TimerTwo.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerMethodProgress();
            }
        }, 0, 100);
    }
    private void TimerMethodProgress() {
        this.runOnUiThread(Progress_Tick);
    }
    /**
     * Runs on the UI thread and advances progress only while a run is active; between runs the
     * value is kept until startAction resets it.
     */
    private final Runnable Progress_Tick = new Runnable() {
        public void run() {
            if (BLTdeviceActive) {
                otoview.updateProgressbar(progress);
                progress = (short) (progress + 1);
            }
        }
    };//--- end Progress_Tick() ---

    /**
     * No reference to this timer is kept, so it runs every second for as long as the process does.
     */
    private void startTimerOne(){
        Timer myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerMethodOne();
            }
        }, 0, 1000);
    }

    private void TimerMethodOne() {//---- 1 second timer ----
        this.runOnUiThread(Timer_Tick);
    }

    /**
     * Runs on the UI thread once per second and carries every time-based rule: app-off countdown,
     * sending the settings, permission, search, connection and inactivity timeouts, exit-only and
     * idle button layouts, reopening the save popup, and the remaining-time string.
     */
    private final Runnable Timer_Tick = new Runnable() {
        public void run() {

            // decrement and check the usage time clock
            if (secondCounter > 0){
                // 840 seconds after the last reset the activity finishes; startAction and
                // checkResponse reset the count.
                secondCounter--;
                if (secondCounter == 0){
                     finish();
                }
            }

            // Sends the settings once the reader runs but before the device has replied, and only
            // once per connection.
            if (!BLTdeviceConnected && isConnected && BlueToothDeviceSelected && !deviceSettingsHaveBeenSent) {
                beamDeviceSettings();
            }

            if (!exitOnly){
                // More than 5 seconds after a refused permission the app goes exit-only.
                if (permissionProblem) {
                    permissionProblemTimeout++; //incremented each second
                    if(permissionProblemTimeout>secsTOpermission) {
                        otoview.errorStatusColour();
                        doAlertTone(50);
                        exitOnly = true;
                    }
                }
            }

            if(!exitOnly) {
                if(deviceSearchRunning){
                    if (!BlueToothDeviceSelected) {
                        deviceSearchTimeout++;
                        // A list closed without a choice still has outsideTouchable set; clearing
                        // it makes this message appear once and restarts the timeout, and the next
                        // showDeviceListPopup builds a new window.
                        if (!popupDevices.isShowing()){
                            if (popupDevices.isOutsideTouchable()) {
                                statusField="SELECTION CLOSED, TOUCH GRAPH AREA TO REOPEN";
                                popupDevices.setOutsideTouchable(false);
                                deviceSearchTimeout=0;
                                otoview.postInvalidate();
                            }
                        }
                        // After more than 13 seconds: with devices listed and the list open, it
                        // only beeps and the count restarts; an empty list or a closed list ends
                        // the search and makes the app exit-only.
                        if (deviceSearchTimeout > secsTObluetooth){
                            if (!adapterList.isEmpty() && popupDevices.isShowing()) {
                                statusField="SELECT A DEVICE";
                                doSelectTone(50);
                            }else{
                                if (adapterList.isEmpty()) {
                                    statusField="NO DEVICE FOUND (ADD AND PAIR A DEVICE)";
                                }else{
                                    statusField = "NO DEVICE SELECTED";
                                }
                                otoview.displayLed(OtoView.redOn);
                                startButtonClickable =false;
                                deviceSearchRunning = false;
                                otoview.errorStatusColour();
                                doAlertTone(50);
                                exitOnly = true;
                            }
                            deviceSearchTimeout=0;
                        }
                    }else if (!BLTdeviceConnected){

                            // Seconds since deviceSelected; reset on each timeout.
                            connectionTimeout++;//seconds waited for the connection
                            if (connectionTimeout > 10)
                            {
                                doAlertTone(50);
                                statusField = "NO PROPER RESPONSE FROM '"+adapterList.getItem(selectedDevice)+"'";
                                otoview.displayLed(OtoView.redOn);
                                startButtonClickable =false;
                                connectionTimeout=0;
                                deviceSearchTimeout=0;
                                // After more than 10 seconds a checksum error makes the app
                                // exit-only; otherwise the socket is closed and the list reopened
                                // so another device can be chosen.
                                if (errorChecksum)
                                {
                                    statusField = "CONNECTION TIMEOUT...";
                                    otoview.errorStatusColour();
                                    exitOnly=true;
                                }else {
                                    // allow to reconnect
                                    if (BlueToothDeviceSelected) {
                                        closeBluetoothSocket();
                                        if (!popupDevices.isShowing()) {
                                            showDeviceListPopup();
                                        }
                                    }
                                }
                            }else{
                                // While a checksum error is set, the settings are sent again each
                                // second until the 10-second timeout.
                                if (errorChecksum){
                                    // send the device settings again
                                    doAlertTone(50);
                                    statusField = "CHECKSUM ERROR (RETRY: "+ connectionTimeout+")";
                                    deviceSettingsHaveBeenSent=false;
                                    beamDeviceSettings();
                                }
                            }
                    }
                }
            }

            if (exitOnly){
                // exitOnlyDisplayed makes the button layout happen once instead of every second.
                if (!exitOnlyDisplayed){
                    otoview.layoutButton(exit_Button,getString(R.string.exitOnlyDEVICE),clickable);
                    startButtonClickable=false;
                    otoview.layoutButton(start_Button,getString(R.string.startDEVICE),inactive);
                    exitOnlyDisplayed=true;
                }
            }

            // In the normal idle state after a run or after connecting, the start and exit buttons
            // are made usable every second and the search is ended.
            if(!BLTdeviceActive && !errorDetected && BLTdeviceConnected && !exitOnly){
                    Log.d(TAG, "NORMAL SITUATION ++++++++++++++++");
                    otoview.layoutButton(exit_Button,getString(R.string.exitDEVICE),clickable);
                    otoview.layoutButton(start_Button,getString(R.string.startDEVICE),clickable);
                    deviceSearchRunning =false;
                    startButtonClickable =true;
            }

            // if there was a hardcopy error entered
            if(hardcopyProblem && !hardcopyDone) {
                hardcopyProblem = false;
                hardcopyReenter = true;
                showGraphSavePopup();
            }
        
            // activityTimeout is reset by the reader on each received byte, so this counts seconds
            // of silence during a run.
            if (BLTdeviceActive){
                activityTimeout++;

                // More than 10 silent seconds are treated as a lost connection: the run ends, the
                // app becomes exit-only and the socket is closed.
                if(activityTimeout>10) {//-------- 10 second time out --------
                    otoview.errorStatusColour();
                    statusField = "CONNECTION WITH '"+deviceName+"' LOST!";
                    otoview.displayLed(OtoView.redOn);

                    BLTdeviceActive =false;
                    BLTdeviceConnected =false;
                    startButtonClickable =false;
                    errorDetected=true;
                    exitOnly=true;

                    otoview.postInvalidate();
                    activityTimeout=0;
                    doAlertTone(50);
                    closeBluetoothSocket();
                }
                // More than 5 silent seconds after an obstruction show the deflate hint once and
                // restart the count.
                if (activityTimeout>5){
                    if (airObstruction){
                        activityTimeout=0;
                        airObstruction=false;
                        statusField = "TRY TO DEFLATE DEVICE...";
                    }
                }
            }

            int min;
            short sec;

            // Example: 125 seconds gives min 2 and sec 5, shown as "02:05".
            min = secondCounter/secsInoneMin;                   //convert seconds in minutes
            sec = (short)(secondCounter - min * secsInoneMin);

            timeString = String.format(Locale.getDefault(),"%02d", min)+":"+String.format(Locale.getDefault(),"%02d",sec);

            otoview.postInvalidate(); //--- UPDATE GRAPHIC INTERFACE ---
        }
    };  //--- end Timer_Tick ---

    /**
     * Ticks every 30 ms; started by composeSample when sample 1 arrives and cancelled when sample
     * maxSamples is drawn.
     */
    private void startTimerTwo(){
        TimerTwo = new Timer();
        TimerTwo.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerMethodTwo();
            }
        }, 0, 30);
    }

    private void TimerMethodTwo() {
        this.runOnUiThread(Timer2_Tick);
    }

    /**
     * Runs on the UI thread and only counts ticks.
     */
    private final Runnable Timer2_Tick = new Runnable() {
        public void run() {
            timerTwoTicks++;
        }
    };
    //------- end Timer2_Tick() ---------

    private void composeSample(){ //Display Sample Values
        // Consumes one stored sample at bufferPointer. This runs on the reader thread, both as
        // each marker arrives and when no bytes are waiting, so the display can catch up with the
        // stored backlog, and at status 7 for what is still stored.
        if (BLTdeviceActive) {
            // Draws at most one sample per call, and only when bufferPointer points at a marker
            // byte within the buffer.
            if (displaySamples) {
                if (bufferPointer < totalBuffer.length && totalBuffer[bufferPointer] == 0x23) {
                    // The four bytes after the marker, bufferPointer + 1 to + 4, must already be
                    // stored; with fewer, the call draws nothing and leaves bufferPointer in
                    // place.
                    if (totalIndex > (bufferPointer + 3)) {
                        //read the rest of the sample
                        for (int i = 1; i <= (bytesPerSample - 1); i++) {
                                bufferPointer++;
                                sampleBuffer[i] = totalBuffer[bufferPointer];
                        }
                        // Sample number and value are each stored high byte first.
                        sampleNumber = (sampleBuffer[1] << 8) + sampleBuffer[2];
                        // A number out of sequence is replaced by the next expected one: after 41,
                        // a received 45 is drawn as 42.
                        if(sampleNumber != previousNumber + 1){
                             sampleNumber = previousNumber + 1;
                        }
                        otoview.sampleNum=sampleNumber;
                        // With pixPer_mB = 31, a raw value of 62 gives 2 y-axis segments, and 256
                        // gives about 8.3 segments, which the next check limits to 6.
                        sampleValue = (((sampleBuffer[3] << 8) + sampleBuffer[4])*otoview.yAxisSegmentSize/pixPer_mB);

                        if (sampleValue > otoview.yAxisSegmentSize * 6) {
                            // limit the displayed value
                            sampleValue = otoview.yAxisSegmentSize * 6;
                            doSelectTone(1);
                        }
                        // Numbers outside pressureVal are not stored but still become
                        // previousNumber.
                        if (sampleNumber >= 0 && sampleNumber < otoview.pressureVal.length) {
                            otoview.pressureVal[sampleNumber] = (int)sampleValue;
                        }

                        // Sample 1 also fills slot 0 and restarts TimerTwo with timerTwoTicks
                        // back at 1.
                        if (sampleNumber == 1) {
                            previousNumber = sampleNumber;
                            otoview.pressureVal[0] = otoview.pressureVal[1];//in order not to be zero and produce a blob at start of display
                            timerTwoTicks = 1;
                            startTimerTwo();
                        }
                        previousNumber = sampleNumber;
                        bufferPointer++;

                        otoview.postInvalidate();
                    }
                }
                // Reaching sample maxSamples, 300, ends the display and stops the sample timer.
                if (sampleNumber == maxSamples) {
                    displaySamples = false;
                    TimerTwo.cancel();
                    otoview.postInvalidate();
                }
            }
        }
    }

    /**
     * Reads the byte at index on the reader thread. Code 12 switches to the thresholds and scaling
     * used with hardwareVersion 2017, 21 reports a checksum error, and every other value is taken
     * as a battery level: at least MinBatteryValue_Down connects the device, below it shuts the
     * app down to exit-only. With the defaults, 210 connects silently, 202 connects with a
     * low-battery warning and 150 shuts down.
     */
    private void checkResponse(int index){//called for each received byte until the device is connected
        switch(totalBuffer[index]) {
            case 12: hardwareVersion=2017;
                MinBatteryValue_Down = 0;
                MinBatteryValue_Prior = 35;
                MinBatteryValue_Alarm = 10;
                pixPer_mB = 48.7f;
                break;
            default:

            if (totalBuffer[index] >= MinBatteryValue_Down) {//battery level OK
                // The chosen list entry becomes the device name shown later.
                deviceName = adapterList.getItem(selectedDevice);
                statusField = "'" + deviceName + "' READY TO GO";
                BLTdeviceConnected = true;
                if (totalBuffer[index] < MinBatteryValue_Prior) {
                    doAlertTone(5);
                    statusField += ", BUT VERY LOW BATTERY POWER!";
                    lowBattery = true;
                }
                otoview.displayLed(OtoView.greenOn);
                // The list popup must be dismissed on the UI thread, hence the post.
                runOnUiThread(new Runnable() {//this is the reader thread: the list closes on the UI thread
                    public void run() {
                        popupDevices.dismiss();
                    }
                });
                otoview.constructBattery(totalBuffer[index]);
                // A successful reply restarts the 14-minute app-off countdown.
                secondCounter = minsTOappOff*secsInoneMin; //14 minutes, then app will be turned off ...
                otoview.postInvalidate();
            }
                if (totalBuffer[index] < MinBatteryValue_Down) {
                    doAlertTone(5);
                    otoview.errorStatusColour();
                    statusField = "LOW BATTERY, DEVICE SHUTDOWN AT STARTUP";
                    otoview.displayLed(OtoView.redOn);
                    lowBattery = true;
                    toolowBattery = true;
                    BLTdeviceConnected = false;
                    exitOnly = true;
                }
                break;

            case 21:
                // The message is set only on the first error; Timer_Tick then shows the retry
                // count.
                if (!errorChecksum) {
                    statusField = "CHECKSUM ERROR";
                }
                errorChecksum = true;
                otoview.displayLed(OtoView.redOn);
                break;
        }
    }

    /**
     * Owns the connected socket's streams: run reads and stores every byte until the socket fails
     * or is closed, and writeByte sends single bytes from the UI thread.
     */
    private class ConnectedThread extends Thread {//for reading the value from BLT
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;

            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // If the streams cannot be taken, they stay null.
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.d(TAG, "Temp sockets not created", e);
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        /**
         * Each pass reads one byte, or a marker and its four sample bytes. Before the device is
         * connected each byte also goes to checkResponse; then a marker either feeds the display
         * or counts towards starting it, and any other byte goes to statusUpdate. Both
         * checkResponse and statusUpdate run for the same non-marker byte: a 21 first sets the
         * checksum error and then falls through statusUpdate unchanged.
         */
        public void run() {
            Log.d(TAG, "Begin connectedThread");
            isConnected = true;

            try {
                while (true) {
                    // During a run each pass waits 16 ms, which paces the loop at about 62 passes
                    // per second.
                    if (BLTdeviceActive) {
                        try {
                            Thread.sleep( (long)readBluetoothBuffermsDelay );
                        } catch (InterruptedException ignored) {
                        }
                    }

                    availableBLT =  mmInStream.available();

                    if(mmInStream.available()>0) {//if any data was received over the BLT
                        // Any received byte counts as activity for Timer_Tick's 10-second loss
                        // check.
                        activityTimeout=0;
                        // With the buffer full, the byte is read and discarded and the rest of the
                        // pass is skipped.
                        if (!storeReceivedByte(mmInStream.read())) {
                            continue;
                        }
                        if(!BLTdeviceConnected) {
                            checkResponse(totalIndex);
                        }
                        if (totalBuffer[totalIndex] == 0x23) {
                            sampleByte = 0;
                            //read the rest of the sample
                            do {
                                // read blocks until each sample byte arrives; -1 is not stored but
                                // still counts as one of the four.
                                int tempInt=mmInStream.read();
                                if (tempInt != -1) {
                                    storeReceivedByte(tempInt);
                                }
                            }
                            while (++sampleByte < (bytesPerSample - 1));
                            if(displaySamples){
                                composeSample();
                            }else{
                                sampleDelay++;
                                // On the fifth marker the display starts at the first stored
                                // marker. After startAction with five whole samples stored from
                                // index 1, totalIndex is 25 and bufferPointer = 25 − 5 × 5 + 1 =
                                // 1; other bytes stored between them shift this position.
                                if (sampleDelay == sampleDelayValue) {
                                    bufferPointer = (totalIndex - (sampleDelay*bytesPerSample)+1);
                                    displaySamples=true;
                                }
                            }
                        }
                        else{
                            statusUpdate();
                        }
                    }else{//if no data were received over the BLT
                        // With no byte waiting, the reader uses the time to draw stored samples
                        // that have not been shown yet.
                        if (BLTdeviceActive) {
                            if (displaySamples) {
                                composeSample();
                            }
                        }
                    }
                }
            } catch (IOException e) {
                Log.d(TAG, "Connection Lost", e);
            }
        }

        /**
         * Returns false without storing when the next index would be past the end, so totalIndex
         * never leaves the buffer; otherwise increments totalIndex first and stores there.
         */
        private boolean storeReceivedByte(int value) {
            if (totalIndex + 1 >= totalBuffer.length) {
                return false;
            }
            totalBuffer[++totalIndex] = value;
            return true;
        }

        /**
         * Errors are only logged, so a failed write leaves no trace in the state.
         */
        public void writeByte(short b){
            try {
                mmOutStream.write(b);
            } catch (IOException e) {
                Log.d(TAG, "Exception during write", e);
            }
        }

        public void cancel() {
            // Closing the socket makes a blocking read in run throw, which ends the thread.
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.d(TAG, "close() of connect socket failed", e);
            }
        }
    }

    //------------------------------------------------- broadcastreceiver for device scan ---------------------------------------------
    private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        // Receives discovery results; only devices already bonded with this phone are listed, and
        // the list opens with the first one. A device reported again is appended again to both
        // lists.
        @Override
        public void onReceive(Context context, Intent intent) {
        // only bonded devices are listed
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if (myBluetoothAdapter.getBondedDevices().contains(device)) {
            foundDevices.add(device);
            doSelectTone(100);
            adapterList.add(device.getName());
            adapterList.notifyDataSetChanged();
            if (!popupDevices.isShowing()) {
                showDeviceListPopup();
            }
        }
        }
    };
    //----------------------------------------------- end broadcastReceiver -----------------------------------------------------------

    private void closeBluetoothSocket() {
        // When the device had replied, byte 30 is sent before closing.
        if(BLTdeviceConnected) {

            BlueToothDeviceSelected=false;
            writeByteBLT((short) 30);
        }
        try {
            // Closes the socket from ConnectThread, so a pending connect or a running reader also
            // stops.
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        if (connectedThread!=null) {
            Log.d(TAG,"BLUETOOTH Connection Thread Stopped");
            // cancel closes the same socket again; the IOException from the second close is only
            // logged.
            connectedThread.cancel();
            connectedThread =null;
        }
        socket=null;
        // Clearing all three flags puts Timer_Tick back into the no-device state.
        BlueToothDeviceSelected=false;
        BLTdeviceConnected =false;
        BLTdeviceActive =false;
    }

    @Override protected void onResume() {
        super.onResume();

        // Sensor landscape here replaces the fixed landscape set in onStart.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        View decorView = getWindow().getDecorView();
        // Hide both the navigation bar and the status bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)  {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The same immersive flags as in onWindowFocusChanged, plus LAYOUT_FULLSCREEN,
                // applied again on each resume.
                int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                decorView.setSystemUiVisibility(uiOptions);
            }
        }

        ActivityonPause=false;
    }

    @Override protected void onPause() {
        super.onPause();
        ActivityonPause=true;
    }

    @Override public void onStop() {
        super.onStop();

        ActivityonPause=false;
        ActivityonStop=true;
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        ActivityonStop=false;
        // Closes the link and stops the tones before the process ends.
        closeBluetoothSocket();

        alarmTone.stopTone();
        ringTone.stopTone();

        moveTaskToBack(true);
        // Ends the whole process, so all static fields and timers start fresh on the next launch.
        System.exit(0);
    }

    // Handle permission requests
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted location permission restarts the device check and scan through checkBluetooth;
        // a refused one sets permissionProblem, which Timer_Tick turns into exit-only after more
        // than 5 seconds. A granted storage permission opens the save popup at once; a refused one
        // makes the print button inactive for this run.
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_FINE_LOCATION: {
                // An empty result array counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    statusField="DETECTING DEVICES...";
                    Toast.makeText(getApplicationContext(), "permission fine location has been granted", Toast.LENGTH_SHORT).show();
                    permission_FINE_granted = true;
                    checkBluetooth();
                } else {
                    statusField="PERMISSION FOR - FINE LOCATION - NOT GRANTED";
                    Toast.makeText(getApplicationContext(), "permission fine location not granted", Toast.LENGTH_SHORT).show();
                    permission_FINE_granted = false;
                    permissionProblem = true;
                    permissionProblemTimeout = 0;
                }
                return;
            }
            case MY_PERMISSION_REQUEST_COARSE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    statusField = "DETECTING DEVICES...";
                    Toast.makeText(getApplicationContext(), "permission has been granted", Toast.LENGTH_SHORT).show();
                    permission_COARSE_granted = true;
                    checkBluetooth();
                } else {
                    statusField="PERMISSION FOR - LOCATION - NOT GRANTED";
                    Toast.makeText(getApplicationContext(), "permission not granted", Toast.LENGTH_SHORT).show();
                    permission_COARSE_granted = false;
                    permissionProblem = true;
                    permissionProblemTimeout = 0;
                }
                return;
            }
            case MY_PERMISSION_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    statusField = "PERMISSION FOR - EXTERNAL STORAGE - GRANTED";
                    showGraphSavePopup();
                } else {
                    statusField="PERMISSION FOR - EXTERNAL STORAGE - NOT GRANTED";
                    otoview.layoutButton(print_Button,getApplication().getResources().getString(R.string.printDEVICE),inactive);
                    hardcopyProblem=false;
                    hardcopyDone=true;
                    hardcopyReenter=false;
                    printButtonClickable=false;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Returns the unsigned value of a byte: −1 gives 255.
     */
    private static int uByte(byte b){
        return b & 0xFF;
    }

}
//=======================================================================================
