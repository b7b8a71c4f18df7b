/*
 * Draws a pressure-against-time test screen on Android. The screen is built from off-screen
 * bitmaps: a row of three buttons, a status row with a progress strip, a graph, and an info panel
 * holding values, an LED, a battery icon and a logo. Each graph draw is repeated in black on a
 * transparent print bitmap, and shootScreen writes both bitmaps as PNG files on a background task.
 * The first measure pass runs onMeasure, then initOtoView, setScreen, onSizeChanged and the
 * construct methods. After that, onDraw blits the bitmaps and adds new curve segments from
 * pressureVal and sampleNum. Hit areas, statusField, timeString and the hardcopy flags are shared
 * through static fields of BluetoothTesting.
 */
package com.telmerix.bluetoothtesting;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

////////////////////////////////////////////////
//
// Application layout GUI
//
////////////////////////////////////////////////
public class OtoView extends View {
	/**
	 * On-screen graph bitmap. constructGraphOutline lays down the grid and onDraw adds the curve
	 * piece by piece, so drawn segments stay until the outline is rebuilt.
	 */
	private Canvas graphCanvas;
	private Bitmap graphBitmap;
	/**
	 * Parallel copy of the graph drawn with black print paints on a transparent background. Each
	 * grid, label, stamp and curve draw on graphCanvas has a matching draw here, and shootScreen
	 * saves it as the "_bw" PNG.
	 */
	private Canvas printCanvas;
	private Bitmap printBitmap;
	private Bitmap logoBitmap;
	/**
	 * Strip in the status row above the info panel, infoWidth wide and statusHeight tall, drawn by
	 * updateProgressbar.
	 */
	private Canvas progressCanvas;
	private Bitmap progressBitmap;
	private float progressWidth, progressHeight;
	/**
	 * Each button has an outer bitmap (buttonW by buttonH, translucent gray) and a cap bitmap
	 * inset by buttonOutline on every side. layoutButton repaints the cap and copies it into the
	 * outer bitmap, so the gray margin shows as a frame.
	 */
	private Canvas exitButtonCanvas;
	private Bitmap exitButtonBitmap;
	private Canvas printButtonCanvas;
	private Bitmap printButtonBitmap;
	private Canvas startButtonCanvas;
	private Bitmap startButtonBitmap;
	private Canvas exitButtonCapCanvas;
	private Bitmap exitButtonCapBitmap;
	private Canvas printButtonCapCanvas;
	private Bitmap printButtonCapBitmap;
	private Canvas startButtonCapCanvas;
	private Bitmap startButtonCapBitmap;
	private Bitmap ledBitmap;
	/**
	 * Info panel to the right of the graph, infoWidth wide and as tall as the graph. It holds the
	 * row boxes, labels, LED, battery and logo; the row values are drawn straight onto the view in
	 * onDraw.
	 */
	private Canvas infoCanvas;
	private Bitmap infoBitmap;
	/**
	 * State text area to the right of the "STATUS: " label. onDraw repaints it with
	 * BluetoothTesting.statusField.
	 */
	private Canvas stateCanvas;
	private Bitmap stateBitmap;
	/**
	 * Width of a single "_" glyph at the button caption size, set in onSizeChanged.
	 */
	public float PopupTextWidth;
	private float stateXoffsetIN;
	private Canvas statusCanvas;
	private Bitmap statusBitmap;
	/**
	 * Y of the status row on the view: the top background gap plus the button height, which puts
	 * the row directly under the buttons.
	 */
	private float statusCanvasOffset;
	private float statusWidth;
	private float statusHeight;
	private float statusCharSize;
	private float infoHeight;
	private Paint statusTextPaint;
	private float statusCharLift;
	private float buttonCharLift;
	private Paint stateTextPaint;
	private float statusPanelLength;
	private float infoWidth;
	private float infoTextCharSize;
	private float infoValueCharSize;
	private float infoValueCharLift;
	private float yCor;
	/**
	 * Reused for both axis-name text paths. constructGraphOutline resets it before each use.
	 */
	private final Path path;
	private Paint blockPaint;
	private Paint linePaint;
	private Paint curvePaint;
	private Paint batbodyPaint;
	private Paint batlinePaint;
	private Paint failurePaint;
	private Paint batteryPaint;
	private Paint infopanelPaint;
	/**
	 * While this is false, every onMeasure pass rebuilds all paints and bitmaps through
	 * initOtoView. This class only reads it.
	 */
	public  boolean netMeasureFound=false;
	private float yOffsetInfoBlock;
	private float yOffsetBlockStep;
	private float xOffsetInfoBlock;
	private float xOffsetINblock;
	private float yOffsetInfoTextTOsquare;
	private float yInfoSquareHeight;
	private float infoCanvasMarginX;
	/**
	 * Half-height of the dashed band around yCor: a tenth of a y segment plus half a pixel, about
	 * 9.8 px for a 92.7 px segment.
	 */
	private float maxDeviation;
	private Paint gridPaint;
	private Paint dtPaint;
	private Paint markerPaint;
	private float buttonW;
	private float buttonH;
	private float buttonOutline;
	private float buttonWi, buttonHi;
	private Paint buttonOutlinePaint;
	private Paint buttonCapPaint;
    private Paint buttonCapText;
    public float buttonCapTextSize;
    private Paint gradientPaint;
    private Paint dashPaint;
    private  Paint axisCipherPaint;
    private  Paint axisNamePaint;
    /**
     * fileName names both saved PNGs (fileName.png and fileName_bw.png) and heads the date stamp.
     * It must be set before shootScreen; a null value reaches fileName.length() and throws
     * NullPointerException.
     */
    public  String fileName, formatted;
    private  File graphFile;
    private String prtfName;
    private File printFile;

    private float axisTextheight;
    private float axisTextspace;
    private  Paint infoValuePaint;
    /**
     * Samples per x-axis segment. With five one-second segments, 300 samples span the whole time
     * axis.
     */
    public static final short maxSamplesPerSecond=60;
    public static final short sampleDelayMS=(16);
    public static final short sampleDelayNS=(666);
    public static int maxSampleNumber = 400;

    private  Paint infoTextPaint;
    private float xAxisLength;
    private float xGraphOffsetLeft;
    private float xGraphOffsetRight;
    private float yGraphOffsetBot;
    private float yAxisLength;
    private float yAxisValOffset;
    private float yGraphOffsetTop;
    private float xAxisSegmentSize;
    public  float yAxisSegmentSize;
    private float axisCipherCharSize;
    private float axisCipherYpos;

    private Paint printLPaint;
    private Paint printFPaint;
    private Paint printCPaint;
    private  Paint printNPaint;
    private  Paint printAPaint;
    private  Paint printDPaint;
    private  Paint printdPaint;

    private static final String OTAG="OtoView.java";
	/**
	 * Starting stub lengths. onSizeChanged replaces both with half the width of "10", but on the
	 * first layout pass the starting 10 still feeds the axis font size.
	 */
	private float xStubLength=10F;
	private float yStubLength=10F;
    private float x_field_max = 1.0F;
    private float y_field_max = 1.0F;
    /**
     * Index of the newest pressureVal entry that onDraw plots. It must stay below the array length
     * of 360.
     */
    public  int sampleNum;
    /**
     * Test number shown in info row 0 on each onDraw.
     */
    public  int testNum;
    /**
     * Curve heights in pixels above the x axis, not pressure units. onDraw divides by
     * yAxisSegmentSize for the readout and subtracts from yAxisValOffset to plot.
     */
    public  int [] pressureVal = new int[360];
	/**
	 * graphCanvasMarginX is the left gap shared by buttons, graph and status row.
	 * graphCanvasMarginYtop is the top of the graph and the info panel on the view.
	 */
	private float graphCanvasMarginX;
	private float graphCanvasMarginYtop;
	private float graphCanvasMarginYbot;


	/**
	 * Label drawn at the left of the status row by errorStatusColour and defaultStatusColour.
	 */
	private static final String statusStr="STATUS: ";
	/**
	 * First sample index joined by a line, so the first segment runs from pressureVal[0] to
	 * pressureVal[1].
	 */
	public static final short pressureGraphoverhead=1;
	private float xSampleWidth;
	/**
	 * Index where onDraw resumes drawing curve segments. It is reset to pressureGraphoverhead
	 * whenever sampleNum is 0.
	 */
	private int prv=pressureGraphoverhead;

    /**
     * LED codes accepted by displayLed.
     */
    static final int blackOff=0;
    static final int greenOff=1;
    static final int greenOn=2;
    static final int orangeOn=3;
    static final int redOn=4;
    /**
     * Fractions of the measured height for the button row, the status row and each top or bottom
     * background gap. 0.03 gap plus 0.10 buttons plus 0.06 status gives 0.19, the top of the
     * graph.
     */
    private final float buttonHeightPrc=0.1F;
	private final float statusHeightPrc=0.06F;
	private final float visibleBackgroundYPrc=0.03F;
	public final float visibleBackgroundXPrc=0.03F;
	private final Vector<String> ledColor=new Vector<String>();
	private float visibleBackgroundHeight;
    private float visibleBackgroundYHeight;
	private float graphButtonHeight;
	private float graphBitmapmaxPixX;
	private float graphBitmapmaxPixY;
	private float viewWidth;
	private float viewHeight;
	/**
	 * Screen width rounded down to a multiple of three, e.g. 1280 becomes 1278. The horizontal
	 * margin is taken from it.
	 */
	private int buttonRound;
	/**
	 * Measured view size stored by onMeasure; every layout value below is derived from these two.
	 */
	private float netPixscreenX;
	private float netPixscreenY;

    /**
     * Each constructor only creates the path. Layout waits for onMeasure because every size
     * depends on the measured dimensions.
     */
    public OtoView(Context context) {
		super(context);
		path=new Path();
	}

	public OtoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		path=new Path();
	}

	public OtoView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		path=new Path();
	}


    /**
     * Takes two ints, so it is a private helper and not the four-argument View callback. setScreen
     * calls it with the graph bitmap size. It allocates the graph, print, info and progress
     * bitmaps and sets text sizes on paints, so the paints made in initOtoView must already exist.
     * On a 1280 by 800 view the graph is about 960 by 624, leaving infoWidth = 1280 − 2×31.95 −
     * 960 ≈ 256.
     */
    private void onSizeChanged(int newWidth, int newHeight) {
		if (graphBitmap!=null) graphBitmap.recycle();
		// Top and bottom plot margins are 3.5% of the view height, 28 px on an 800 px view; the
		// axis font size below derives from them.
		this.yGraphOffsetBot=this.yGraphOffsetTop=this.netPixscreenY*0.035F;
		graphBitmap=Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		graphCanvas=new Canvas(graphBitmap);
		graphCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		graphCanvas.drawARGB(200,100,100,100); //Translucent gray

        printBitmap=Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        printCanvas=new Canvas(printBitmap);
        printCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);



		// The info panel takes the width left over after both side margins and the graph.
		this.infoWidth=this.netPixscreenX-(this.graphCanvasMarginX*2)-newWidth;
		this.infoHeight=newHeight;
		this.xOffsetInfoBlock=this.infoWidth*0.18F;  //info block x offset
		this.yOffsetBlockStep=this.infoHeight/6.5F;

		// Each row box is 0.4 of a sixth of the panel height, e.g. 624/6×0.4 = 41.6 px. Label text
		// is 0.6 of that, about 25 px.
		this.yInfoSquareHeight=this.infoHeight/6*0.4F;
		this.infoTextCharSize=this.yInfoSquareHeight*0.6F;
		infoTextPaint.setTextSize(this.infoTextCharSize);

		this.buttonCapTextSize=this.buttonHi*0.45F;
		buttonCapText.setTextSize(this.buttonCapTextSize);

		Rect rs=new Rect();
		buttonCapText.getTextBounds("____",0, 1, rs);  // get relative width of prompt text
		this.PopupTextWidth=rs.width();

		String copyStr="SPACE";
		buttonCapText.getTextBounds(copyStr,0, 1, rs);
		// Baseline that centres the height of "S" in the cap. With buttonHi about 68 and a glyph
		// 30 tall, the baseline sits near 68 − 19 = 49.
		this.buttonCharLift=this.buttonHi-(this.buttonHi-rs.height())/2;  // note almost at limit of height that can fit into a button.

		// Axis digits take 60% of the space below the plot, which is the bottom margin plus the
		// stub.
		this.axisCipherCharSize=(this.yGraphOffsetBot+this.xStubLength)*0.6F;  // scale graph axis chars to the space allowed.
		axisCipherPaint.setTextSize(this.axisCipherCharSize);
        printAPaint.setTextSize(this.axisCipherCharSize);
		axisNamePaint.setTextSize(this.axisCipherCharSize);
        printNPaint.setTextSize(this.axisCipherCharSize);



		// calculate some parameters needed to center the pressure graph axes numeric labels
        copyStr="10";
		// Width of "10" in the axis font. It is halved below to give the stub length and the plot
		// side offsets.
		float width=axisCipherPaint.measureText(copyStr,0,2);
		Rect bounds = new Rect();
		copyStr="M";
		axisCipherPaint.getTextBounds(copyStr,0,1, bounds);
		// axisTextheight centres the y labels on their grid lines; axisTextspace shifts the labels
		// left of their ticks.
		this.axisTextheight= bounds.height();
        this.axisTextspace= axisCipherPaint.getFontSpacing();


		this.infoValueCharSize=this.yInfoSquareHeight*0.75F;
		infoValuePaint.setTextSize(this.infoValueCharSize);

        Rect rv=new Rect();
		copyStr="M";
        infoValuePaint.getTextBounds(copyStr,0, 1, rv);  // get height of the value text
		// Gap that centres a value glyph vertically in a row box. onDraw subtracts it from the box
		// bottom to get the baseline.
		this.infoValueCharLift=(this.yInfoSquareHeight-rv.height())/2;

		// compute and adjust graph canvas margins according to the size of the numbers used
		// and with a consistent bias, so that the graph image does not change shape on the screen with sample values.
		this.yOffsetInfoTextTOsquare=this.infoTextCharSize*0.4F;
		width=width/2;
		this.xStubLength=width;
		// Left and right plot offsets are three stub lengths, 1.5 times the width of "10", which
		// leaves room for the y-axis digits.
		this.xGraphOffsetLeft=width*3;
		this.xGraphOffsetRight=width*3;
		this.yStubLength=width;
		this.yOffsetInfoBlock=this.netPixscreenY*0.05F;
		// Values in onDraw start this far inside the row box: 5% of the box width.
		this.xOffsetINblock=(this.infoWidth-(this.xOffsetInfoBlock*2))*0.05F;
		this.infoBitmap=Bitmap.createBitmap((int)this.infoWidth, newHeight, Bitmap.Config.ARGB_8888);
		infoCanvas=new Canvas(infoBitmap);
		// Panel background colour. infopanelPaint uses the same RGB, so the battery text area can
		// be blanked by painting over it.
		infoCanvas.drawRGB(255,244,183);

		// The info panel begins exactly at the right edge of the graph bitmap.
		this.infoCanvasMarginX=this.graphCanvasMarginX+this.graphBitmapmaxPixX;

        // Now construct the status bar
        this.visibleBackgroundYHeight=this.netPixscreenY*this.visibleBackgroundYPrc;
        this.statusWidth=newWidth;
        
        
        // Status text is 60% of the status row height.
        this.statusCharSize=this.statusHeight*0.6F;
		statusTextPaint.setTextSize(this.statusCharSize);
        
        String s4="SPACE";
		Rect rs1=new Rect();
		statusTextPaint.getTextBounds(s4,0, 1, rs1);
		// Same centring as the button captions, kept as a gap from the bottom. Text is drawn at
		// statusHeight − statusCharLift.
		this.statusCharLift=(this.statusHeight-rs1.height())/2;

		this.stateTextPaint.setTextSize(this.statusCharSize);

        this.dtPaint.setTextSize(this.axisCipherCharSize*0.75F);
        this.printDPaint.setTextSize(this.axisCipherCharSize*0.75F);


		// draw the leading blank bar in the active area
		this.progressWidth=this.infoWidth;
		this.progressHeight=this.statusHeight;
        this.progressBitmap=Bitmap.createBitmap((int)this.progressWidth, (int)this.progressHeight, Bitmap.Config.ARGB_8888);
        this.progressCanvas=new Canvas(this.progressBitmap);
		this.progressCanvas.drawRGB(234,206,95); //Yellow

	}


    /**
     * Builds "fileName @ time" with BluetoothTesting.sDT and centres it across the graph bitmap
     * width. Its baseline sits one text size above the x axis, inside the plot. It draws on both
     * bitmaps, so the stamp also stays on screen until the outline is rebuilt.
     */
    private void addDateTimeStamp() {

        String dateStamp=this.fileName+" @ "+BluetoothTesting.sDT.format(new Date(System.currentTimeMillis()));
        float dateWidth=this.dtPaint.measureText(dateStamp, 0, dateStamp.length());
        graphCanvas.drawText(dateStamp,(this.x_field_max-dateWidth)/2,this.yGraphOffsetTop+this.yAxisLength-this.dtPaint.getTextSize(),dtPaint);
        printCanvas.drawText(dateStamp,(this.x_field_max-dateWidth)/2,this.yGraphOffsetTop+this.yAxisLength-this.dtPaint.getTextSize(),printDPaint);
     
    }

    // use loaded fileName stored in OtoView instance to save the graph images in the public LeakageTest directory
    public int shootScreen() throws IOException {
    	// The directory lies under the platform's public external storage root; the colour image
    	// is fileName.png and the print copy is fileName_bw.png.
    	File path = Environment.getExternalStoragePublicDirectory("LeakageTest");
		this.graphFile=new File(path, this.fileName+".png");
        this.prtfName=this.fileName+"_bw";
        this.printFile=new File(path,prtfName+".png");
        // The directory is created only when it is missing. A mkdirs failure returns before the
        // name and existence checks.
        if (!path.exists()) {
		     if(!path.mkdirs()) {BluetoothTesting.hardcopyProblem=true; return BluetoothTesting.directoryFailure;}
		}
        // Each failure code (the directory could not be made, the file name is empty, the colour
        // image already exists) also sets hardcopyProblem.
        if (this.fileName.length()==0) {BluetoothTesting.hardcopyProblem=true; return BluetoothTesting.lengthFailure;}
        if (this.graphFile.exists()) {BluetoothTesting.hardcopyProblem=true; return BluetoothTesting.existFailure;} // don't overwrite!!

    	// When hardcopyProblem is already true from an earlier call, nothing is saved but noFailure
    	// is still returned, so callers must check the flag too.
    	if (!BluetoothTesting.hardcopyProblem) {
	    	// The stamp is drawn before the streams open, so both saved images carry it.
	    	addDateTimeStamp();
	    	// Either constructor can throw an IOException, which leaves this method before any
	    	// background work starts.
	    	FileOutputStream fs = new FileOutputStream(this.graphFile);
            FileOutputStream fp = new FileOutputStream(this.printFile);
			// Compression and writing run off the UI thread. Argument order matters:
			// doInBackground writes graphBitmap to the first stream and printBitmap to the second.
			BitmapWorkerTask task = new BitmapWorkerTask();
			task.execute(fs,fp);
            BluetoothTesting.hardcopyProblem=false;
            // hardcopyDone is set as soon as the task is queued, before the files exist. The
            // outcome is reported later through statusField.
            BluetoothTesting.hardcopyDone=true;
        }
		return BluetoothTesting.noFailure;
    }

    // lays out the view dimensions from the measured screen size (netPixscreenX/Y)
    private void setScreen() {

	// Graph plus margins take 80% of the width; the remainder becomes the info panel in
	// onSizeChanged.
	this.viewWidth = this.netPixscreenX*80/100;
	this.graphButtonHeight=this.netPixscreenY*buttonHeightPrc;

	this.statusHeight=this.netPixscreenY*this.statusHeightPrc;

  	this.visibleBackgroundHeight=this.netPixscreenY*this.visibleBackgroundYPrc;
    // Graph height is what remains after the buttons, the status row and two background gaps: 800
    // − 80 − 48 − 2×24 = 624 on an 800 px screen.
    this.viewHeight = (this.netPixscreenY-graphButtonHeight- statusHeight)-(this.visibleBackgroundHeight*2);
  	
  	this.buttonRound=(int)(netPixscreenX/3)*3; // use whole number of pixels per button.
	// 2.5% of the rounded width, 31.95 px for 1278.
	this.graphCanvasMarginX= this.buttonRound*0.025F;

	// 0.19 equals the 0.03 gap plus 0.10 buttons plus 0.06 status row, so the graph starts right
	// below the status row.
	this.graphCanvasMarginYtop=this.netPixscreenY*0.19F;
	this.graphCanvasMarginYbot=0;

    // initialise a static graph canvas
	this.graphBitmapmaxPixX=this.viewWidth-(graphCanvasMarginX*2);  // sets main view width dimension.
    this.graphBitmapmaxPixY=this.viewHeight;
	this.x_field_max=this.graphBitmapmaxPixX;
	this.y_field_max=this.graphBitmapmaxPixY;
  	
	// The three buttons share the full width inside the margins, e.g. (1280 − 63.9)/3 ≈ 405 px
	// each. The outline is 1.5% of that, about 6 px.
	this.buttonW=(this.netPixscreenX-(this.graphCanvasMarginX*2))/3;
	this.buttonH=this.graphButtonHeight;
	this.buttonOutline=buttonW*0.015F;
	this.buttonWi=buttonW-(this.buttonOutline*2);
	this.buttonHi=buttonH-(this.buttonOutline*2);
		
  	// The (int) casts truncate, so the bitmaps can be up to a pixel smaller than the float sizes
  	// used for positions.
  	onSizeChanged((int)this.x_field_max, (int)this.y_field_max);  // set canvas sizes
  }



	/**
	 * Builds every Paint, then lays out and draws all the static parts. Paints come first because
	 * onSizeChanged sets their text sizes. setScreen must precede the button and panel builders,
	 * which read its sizes and canvases. setupGraphOutline must precede constructGraphOutline.
	 * constructStatusPanel must precede constructStatePanel, which needs statusPanelLength.
	 */
	private void initOtoView() {

		// Vertical plot-background gradient from y 0 to two thirds of the screen height; CLAMP
		// keeps the end colour beyond that point.
		Shader shader = new LinearGradient(0, 0,0,this.netPixscreenY/1.5F,0xffd6ae00,0xff000000,Shader.TileMode.CLAMP);

		setFocusable(true); 
		Resources r = this.getResources();

        axisCipherPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisCipherPaint.setTypeface(Typeface.DEFAULT);
        axisCipherPaint.setColor(Color.argb(0xff, 0xff, 244, 183));
        axisCipherPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        axisNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisNamePaint.setTypeface(Typeface.DEFAULT_BOLD);
        axisNamePaint.setColor(r.getColor(R.color.popupCursorInfoColor));
        axisNamePaint.setStyle(Paint.Style.FILL_AND_STROKE);
       
        infoValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        infoValuePaint.setTypeface(Typeface.DEFAULT_BOLD);
        infoValuePaint.setColor(r.getColor(R.color.blackColor));
        infoValuePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        infoTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        infoTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        infoTextPaint.setColor(r.getColor(R.color.blackColor));
        infoTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        statusTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        statusTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        statusTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        
        stateTextPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
        stateTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        stateTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        dtPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
        dtPaint.setTypeface(Typeface.DEFAULT);
        dtPaint.setColor(r.getColor(R.color.baseColor));
        dtPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        
        markerPaint = new Paint();
        markerPaint.setColor(Color.argb(0xff, 0xff, 244, 183));
		markerPaint.setStrokeWidth(1);
		markerPaint.setStyle(Paint.Style.STROKE);
         
        infopanelPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
        infopanelPaint.setColor(r.getColor(R.color.infopanelColor));
        infopanelPaint.setColor(Color.argb(0xff, 0xff, 244, 183));
		infopanelPaint.setStrokeWidth(1);
		infopanelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
         
         
        blockPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blockPaint.setColor(Color.argb(125, 169, 169, 169));
        // dark transparent gray info bar
		blockPaint.setStrokeWidth(1);
		blockPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		linePaint= new Paint();
		linePaint.setColor(Color.argb(255,139,139,139));
        //gray outline for info bar
		linePaint.setStrokeWidth(3);
		linePaint.setStyle(Paint.Style.STROKE);
		
		
		buttonOutlinePaint= new Paint();
		buttonOutlinePaint.setColor(Color.argb(0xff,49,49,49));
		buttonOutlinePaint.setStrokeWidth(4);
		buttonOutlinePaint.setStyle(Paint.Style.STROKE);

		buttonCapPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
		buttonCapPaint.setColor(Color.argb(0xff,190,190,190));
		buttonCapPaint.setStrokeWidth(1);
		buttonCapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        
		buttonCapText =  new Paint(Paint.ANTI_ALIAS_FLAG);
        buttonCapText.setColor(r.getColor(R.color.blackColor));
        buttonCapText.setTypeface(Typeface.DEFAULT_BOLD);
        buttonCapText.setStyle(Paint.Style.FILL_AND_STROKE);
        
        
        gradientPaint = new Paint();
        gradientPaint.setDither(true);
        gradientPaint.setShader(shader);
         
        gradientPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        
      
        
        gridPaint= new Paint();
        gridPaint.setColor(Color.argb(0xff, 0xff, 244, 183));
		gridPaint.setStrokeWidth(1);
		gridPaint.setStyle(Paint.Style.STROKE);
		
		
		dashPaint= new Paint();
		dashPaint.setARGB(0x8C, 0xFF, 0xFF, 0xFF);  //translucent white dashed line.

		dashPaint.setStrokeWidth(1);
		dashPaint.setStyle(Paint.Style.STROKE);
		PathEffect effect = new DashPathEffect(new float[] { 5, 5 }, 0);
		dashPaint.setPathEffect(effect);
		
		
		failurePaint= new Paint();
		failurePaint.setColor(r.getColor(R.color.failureColor));
		failurePaint.setStrokeWidth(3);
		failurePaint.setStyle(Paint.Style.STROKE);
		
       
		batlinePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		batlinePaint.setColor(r.getColor(R.color.batlineColor));

		curvePaint= new Paint(Paint.ANTI_ALIAS_FLAG);
		curvePaint.setColor(r.getColor(R.color.curveColor2));
		curvePaint.setStrokeWidth(3);
		curvePaint.setStrokeCap(Paint.Cap.BUTT);
		curvePaint.setStyle(Paint.Style.STROKE);

        // Print paints repeat the screen paints in black (grid colour for the dashes) and are used
        // only on printCanvas.
        printCPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        printCPaint.setColor(r.getColor(R.color.blackColor));
        printCPaint.setStrokeWidth(3);
        printCPaint.setStrokeCap(Paint.Cap.BUTT);
        printCPaint.setStyle(Paint.Style.STROKE);

        printLPaint= new Paint();
        printLPaint.setColor(r.getColor(R.color.blackColor));
        printLPaint.setStrokeWidth(1);
        printLPaint.setStyle(Paint.Style.STROKE);

        printFPaint= new Paint();
        printFPaint.setColor(r.getColor(R.color.blackColor));
        printFPaint.setStrokeWidth(3);
        printFPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        printNPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        printNPaint.setTypeface(Typeface.DEFAULT);
        printNPaint.setColor(r.getColor(R.color.blackColor));
        printNPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        printAPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        printAPaint.setTypeface(Typeface.DEFAULT);
        printAPaint.setColor(r.getColor(R.color.blackColor));
        printAPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        printDPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        printDPaint.setTypeface(Typeface.DEFAULT);
        printDPaint.setColor(r.getColor(R.color.blackColor));
        printDPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        printdPaint= new Paint();
        printdPaint.setColor(r.getColor(R.color.gridColor));
        printdPaint.setStrokeWidth(1);
        printdPaint.setStyle(Paint.Style.STROKE);
        PathEffect effect1 = new DashPathEffect(new float[] { 5, 5 }, 0);
        printdPaint.setPathEffect(effect1);

		this.ledColor.add("green_off");


		setScreen();     // must set screen up

		constructExitButton();
        constructPrintButton();
        constructStartButton();

        setupGraphOutline();
        constructGraphOutline();

		constructInfoPanel();
		constructStatusPanel();
		constructStatePanel();


    }


    /**
     * Repaints one button cap. select is exit_Button, print_Button or start_Button; colour is
     * clickable, touched or inactive and picks the background. Any other colour leaves the old
     * background and draws the caption on top of it. Other select values draw nothing.
     */
    public void layoutButton(int select, String caption, int colour) {

		// The caption is centred in the cap: a 120 px caption in a 393 px cap starts at x 136.5. A
		// caption wider than the cap gets a negative x and is clipped on both sides.
		Rect rs=new Rect();
		buttonCapText.getTextBounds(caption,0, caption.length(), rs);  // get relative width of prompt text
		float TextWidth=rs.width();
		float rCx=(this.buttonWi-TextWidth)/2;
		
		switch (select) {
		case BluetoothTesting.exit_Button:
			switch (colour) {
			case BluetoothTesting.clickable:
				exitButtonCapCanvas.drawARGB(0xff,0xff, 244, 183);
				break;
			case BluetoothTesting.touched:
				exitButtonCapCanvas.drawARGB(0xff, 0xd6,0xae,0x25);
				break;
			case BluetoothTesting.inactive:
				exitButtonCapCanvas.drawARGB(0xff, 0xff,0xe4,0xc4);
				break;
			}
			exitButtonCapCanvas.drawText(caption,rCx, this.buttonCharLift, buttonCapText);
			// The cap is copied into the outer bitmap inset by buttonOutline, which keeps the
			// translucent frame. The change shows once onDraw next blits the outer bitmap.
			exitButtonCanvas.drawBitmap(exitButtonCapBitmap,this.buttonOutline,this.buttonOutline,null);
			break;
		case BluetoothTesting.print_Button:
			switch (colour) {
			case BluetoothTesting.clickable:
                printButtonCapCanvas.drawARGB(0xff,0xff, 244, 183);
				break;
			case BluetoothTesting.touched:
                printButtonCapCanvas.drawARGB(0xff, 0xd6,0xae,0x25);
				break;
			case BluetoothTesting.inactive:
                printButtonCapCanvas.drawARGB(0xff, 0xff,0xe4,0xc4);
				break;
			}
            printButtonCapCanvas.drawText(caption,rCx, this.buttonCharLift, buttonCapText);
            printButtonCanvas.drawBitmap(printButtonCapBitmap,this.buttonOutline,this.buttonOutline,null);
			break;
		case BluetoothTesting.start_Button:
			switch (colour) {
			case BluetoothTesting.clickable:
                startButtonCapCanvas.drawARGB(0xff,0xff, 244, 183);
				break;
			case BluetoothTesting.touched:
                startButtonCapCanvas.drawARGB(0xff, 0xd6,0xae,0x25);
				break;
			case BluetoothTesting.inactive:
                startButtonCapCanvas.drawARGB(0xff, 0xff,0xe4,0xc4);
				break;
			}
            startButtonCapCanvas.drawText(caption,rCx, this.buttonCharLift, buttonCapText);
            startButtonCanvas.drawBitmap(startButtonCapBitmap,this.buttonOutline,this.buttonOutline,null);
			break;
		}
		
		// postInvalidate queues a redraw and may be called from threads other than the UI thread.
		postInvalidate();
	}

	/**
	 * Exit is the leftmost of the three buttons and starts clickable; print and start start
	 * inactive. Its hit rectangle in BluetoothTesting.exitButtonArea uses the same origin at which
	 * onDraw blits the bitmap.
	 */
	private void constructExitButton() {
				
		this.exitButtonBitmap=Bitmap.createBitmap((int)this.buttonW, (int)this.buttonH, Bitmap.Config.ARGB_8888);
		exitButtonCanvas=new Canvas(this.exitButtonBitmap);
		exitButtonCanvas.drawARGB(125,169,169,169); //Translucent gray
		this.exitButtonCapBitmap=Bitmap.createBitmap((int)(this.buttonW-(this.buttonOutline*2)), (int)(this.buttonH-(this.buttonOutline*2)), Bitmap.Config.ARGB_8888);
		exitButtonCapCanvas=new Canvas(exitButtonCapBitmap);
		Resources r = this.getResources();
        layoutButton(BluetoothTesting.exit_Button,r.getString(R.string.exitDEVICE),BluetoothTesting.clickable);
		
        BluetoothTesting.exitButtonArea=new RectF ( this.graphCanvasMarginX, this.visibleBackgroundHeight,this.graphCanvasMarginX+this.buttonW,this.visibleBackgroundHeight+this.graphButtonHeight);
      
        
	}

    /**
     * Second button, one buttonW to the right of the exit button. Its hit area follows the same
     * rule.
     */
    private void constructPrintButton() {

        this.printButtonBitmap=Bitmap.createBitmap((int)this.buttonW, (int)this.buttonH, Bitmap.Config.ARGB_8888);
        printButtonCanvas=new Canvas(this.printButtonBitmap);
        printButtonCanvas.drawARGB(125,169,169,169); //Translucent gray
        this.printButtonCapBitmap=Bitmap.createBitmap((int)(this.buttonW-(this.buttonOutline*2)), (int)(this.buttonH-(this.buttonOutline*2)), Bitmap.Config.ARGB_8888);
        printButtonCapCanvas=new Canvas(printButtonCapBitmap);
        Resources r = this.getResources();
        layoutButton(BluetoothTesting.print_Button,r.getString(R.string.printDEVICE),BluetoothTesting.inactive);

        BluetoothTesting.printButtonArea=new RectF ( this.graphCanvasMarginX+this.buttonW,this.visibleBackgroundHeight,this.graphCanvasMarginX+this.buttonW+this.buttonW,this.visibleBackgroundHeight+this.graphButtonHeight);

    }

    /**
     * Third button, two buttonW to the right of the margin, matching its blit position in onDraw.
     */
    private void constructStartButton() {

        this.startButtonBitmap=Bitmap.createBitmap((int)this.buttonW, (int)this.buttonH, Bitmap.Config.ARGB_8888);
        startButtonCanvas=new Canvas(this.startButtonBitmap);
        startButtonCanvas.drawARGB(125,169,169,169); //Translucent gray
        this.startButtonCapBitmap=Bitmap.createBitmap((int)(this.buttonW-(this.buttonOutline*2)), (int)(this.buttonH-(this.buttonOutline*2)), Bitmap.Config.ARGB_8888);
        startButtonCapCanvas=new Canvas(startButtonCapBitmap);
        Resources r = this.getResources();
        layoutButton(BluetoothTesting.start_Button,r.getString(R.string.startDEVICE),BluetoothTesting.inactive);

        BluetoothTesting.startButtonArea=new RectF ( this.graphCanvasMarginX+(this.buttonW*2),this.visibleBackgroundHeight,this.graphCanvasMarginX+(this.buttonW*2)+this.buttonW,this.visibleBackgroundHeight+this.graphButtonHeight);

    }



    /**
     * Draws the battery into info row 4, below the four labelled rows, on infoCanvas without
     * invalidating the view. The input is floored at MinBatteryValue_Down. hardwareVersion picks
     * the scale, the colour thresholds and the text format.
     */
    protected void constructBattery(int batvalue) {

    	// display battery charge as a battery icon
    	float batIconWidth=this.yInfoSquareHeight*1.5F;
    	float batRelWidth=(this.infoWidth-(this.xOffsetInfoBlock*2))*0.5F;
    	float capHeight=batIconWidth*0.6F;
    	float capWidth=batRelWidth*0.06F;   // width of the battery cap
		float capEnd=capWidth;
		int minValue=BluetoothTesting.MinBatteryValue_Down;

		if(batvalue<=minValue) { batvalue=minValue; } // floor value zero

		// The fill starts after a cap-width inset. With batRelWidth 82 and a 4.9 px cap the fill
		// can reach 77 px, so ratio 0.5 gives about 38.5 px.
		float total=batRelWidth-capEnd;   // width available for the fill level
        float batVoltage;
        float ratio;
		Shader eshader;
		Shader eshader1;
		// The gradient band is a third of the icon height. MIRROR reflects it beyond that band, so
		// the shading repeats down the icon.
		float shadeTop=this.yOffsetInfoBlock+(this.yOffsetInfoTextTOsquare*2)+(this.yOffsetBlockStep)*4;
		float shadeBottom=shadeTop+(batIconWidth/3);

		if(BluetoothTesting.hardwareVersion==2017) {
			// Linear map from the floored reading: MinBatteryValue_Down gives 3.6 and
			// MaxBattery_Full gives 3.6 + 2.4 = 6.0. It uses the reading from before the upper
			// clamp on the next line.
			batVoltage=(batvalue-minValue)*(2.4F/(BluetoothTesting.MaxBattery_Full-minValue))+3.6F;
			if(batvalue>BluetoothTesting.MaxBattery_New) {batvalue=BluetoothTesting.MaxBattery_New;}  // check for overrange == maximum ADC result value
			// The cast makes this a float division; integer division would give only 0 or 1. After
			// the clamp, ratio stays within 0 to 1.
			ratio=(float)(batvalue-minValue)/(BluetoothTesting.MaxBattery_New-minValue); // renormalise ADC values to cover 0-100% scale
			eshader = new LinearGradient(0, shadeTop,0,shadeBottom,0xff000000,0xffffff00,Shader.TileMode.MIRROR); // black to yellow
			// The fill colour steps down by comparing the clamped reading with 52, then with
			// MinBatteryValue_Prior.
			if(batvalue >= 52) {
				eshader1=new LinearGradient(0, shadeTop,0,shadeBottom,0xff00ff00,0xffffffff, Shader.TileMode.MIRROR); // full green to white
			} else if (batvalue >= BluetoothTesting.MinBatteryValue_Prior) {
				eshader1=new LinearGradient(0, shadeTop,0,shadeBottom,0xffff5800,0xffffffff, Shader.TileMode.MIRROR); // orange to white
			} else {
				eshader1=new LinearGradient(0, shadeTop,0,shadeBottom,0xffff0000,0xffffffff, Shader.TileMode.MIRROR); // full red to white
			}
		}
		else {
			// This branch scales against MaxBattery_Old and applies no upper clamp to the reading.
			float RRange=BluetoothTesting.MaxBattery_Old-minValue; // noting that 0 = zero equiv
			ratio=(batvalue-minValue)/RRange;   // get ratio of input to Max range
			// At the floor, the +1 term gives 4.85 + 1.15/RRange rather than exactly 4.85.
			batVoltage=(batvalue-minValue+1)*(1.1500001F/RRange)+4.85F;
			eshader = new LinearGradient(0, shadeTop,0,shadeBottom,0xff000000,0xffffff00,Shader.TileMode.MIRROR); // black to yellow
			// The fill colour thresholds compare the floored reading with 234 and then 217.
			if(batvalue > 234) {
				eshader1=new LinearGradient(0, shadeTop,0,shadeBottom,0xff00ff00,0xffffffff, Shader.TileMode.MIRROR); // full green to white
			} else if (batvalue > 217) {
				eshader1=new LinearGradient(0, shadeTop,0,shadeBottom,0xffff5800,0xffffffff, Shader.TileMode.MIRROR); // orange to white
			} else {
				eshader1=new LinearGradient(0, shadeTop,0,shadeBottom,0xffff0000,0xffffffff, Shader.TileMode.MIRROR); // full red to white
			}
		}

		batteryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        batteryPaint.setDither(true);
		batteryPaint.setStrokeWidth(1);
		batteryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		batbodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        batbodyPaint.setStrokeWidth(2);
        batbodyPaint.setDither(true);
        batbodyPaint.setShader(eshader);
        batbodyPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        batlinePaint.setStrokeWidth(2);
        batlinePaint.setStyle(Paint.Style.STROKE);

        	float left1=this.xOffsetInfoBlock;
        	float top1=this.yOffsetInfoBlock+(this.yOffsetInfoTextTOsquare*1)+(this.yOffsetBlockStep)*4;
        	float right1=left1+batRelWidth;
        	float bottom1=this.yOffsetInfoBlock+(this.yOffsetBlockStep)*4+batIconWidth;  // battery body

        	RectF vr1=new RectF(left1,top1,right1,bottom1);
        	
        	float capInset=(batIconWidth-capHeight)/2;
        	float left2=this.xOffsetInfoBlock+(batRelWidth);
        	float top2=top1+capInset;
        	float right2=left2+capWidth;
        	float bottom2=this.yOffsetInfoBlock+(this.yOffsetBlockStep)*4+batIconWidth-capInset;  // battery cap
        	RectF vr2=new RectF(left2,top2,right2,bottom2);

        	float left3=this.xOffsetInfoBlock+(capEnd);
        	float top3=top1;
        	float right3=left3+(total*ratio);
        	float bottom3=this.yOffsetInfoBlock+(this.yOffsetBlockStep)*4+batIconWidth;
        	RectF vr3=new RectF(left3,top3,right3,bottom3);

        	// Body and cap use the first shader; the same paint then switches to the level shader
        	// for the fill, so the order of these draws decides which gradient each shape gets.
        	this.infoCanvas.drawRect( vr1, batbodyPaint);
        	this.infoCanvas.drawRect( vr2, batbodyPaint);
        	
        	// ******** fill level
        	batbodyPaint.setShader(eshader1);
        	this.infoCanvas.drawRect( vr3, batbodyPaint);

            // The outline is drawn last so that it stays visible over the fill.
            this.infoCanvas.drawRect( vr1, batlinePaint);
            // ******  (solid overlay) clear the previous info text area before use
        	float textHeight=infoTextPaint.getTextSize();
        	// Blanks one text height above the row-4 baseline in the panel colour, so a shorter
        	// new reading leaves nothing of the old one.
        	this.infoCanvas.drawRect(this.xOffsetInfoBlock, this.yOffsetInfoBlock+(this.yOffsetBlockStep)*4-textHeight,this.infoWidth-this.xOffsetInfoBlock,this.yOffsetInfoBlock+(this.yOffsetBlockStep)*4, infopanelPaint);
        	

        	// With no connected device only the blanked area remains.
        	if(BluetoothTesting.BLTdeviceConnected) {
				// String.format uses the default locale, so the decimal separator may be a comma.
				if(BluetoothTesting.hardwareVersion==2017) {
					// display actual voltage equivalent
					this.infoCanvas.drawText(String.format("%1.1f", batVoltage) + "V", this.xOffsetInfoBlock, this.yOffsetInfoBlock + (this.yOffsetBlockStep) * 4, this.infoTextPaint);
				} else
				{
					// display as % charge
					this.infoCanvas.drawText(String.format("%1.0f", (ratio * 100)) + "%", this.xOffsetInfoBlock, this.yOffsetInfoBlock + (this.yOffsetBlockStep) * 4, this.infoTextPaint);
				}
        	}
	}
    
    /**
     * Fills the label bitmap and redraws "STATUS: ", which the fill erased. Neither this nor
     * defaultStatusColour invalidates the view, so the change shows on the next redraw.
     */
    void errorStatusColour() {
    	this.statusCanvas.drawRGB(255,0,0);
		statusCanvas.drawText(statusStr,this.xGraphOffsetLeft,this.statusHeight-this.statusCharLift,this.statusTextPaint);
    }

    void defaultStatusColour() {
    	this.statusCanvas.drawRGB(214,174,37);
		statusCanvas.drawText(statusStr,this.xGraphOffsetLeft,this.statusHeight-this.statusCharLift,this.statusTextPaint);
    }
    
    /**
     * Sizes the label bitmap to fit "STATUS: " after a left inset of xGraphOffsetLeft, and places
     * the status row under the buttons.
     */
    private void constructStatusPanel() {
    	Resources r = this.getResources();
    	
    	this.statusTextPaint.setColor(r.getColor(R.color.statusDimmedWhiteColor));
 		String s="STATUS: ";
		float tWidth=statusTextPaint.measureText(s, 0, s.length());
		this.statusPanelLength=tWidth+this.xGraphOffsetLeft;
		this.statusCanvasOffset=this.graphButtonHeight+this.visibleBackgroundYHeight;
		
		this.statusBitmap=Bitmap.createBitmap((int)(this.statusPanelLength), (int)this.statusHeight, Bitmap.Config.ARGB_8888);
		statusCanvas=new Canvas(statusBitmap);
		defaultStatusColour();
    }
    
    /**
     * The state area takes the rest of the graph width after the label. Text starts 20 px in and
     * shows statusField as it is at build time; onDraw refreshes it afterwards.
     */
    private void constructStatePanel() {
    	Resources r = this.getResources();
    	
    	this.stateTextPaint.setColor(r.getColor(R.color.blueColor));
		
		this.stateBitmap=Bitmap.createBitmap((int)(this.statusWidth-this.statusPanelLength), (int)this.statusHeight, Bitmap.Config.ARGB_8888);
		stateCanvas=new Canvas(stateBitmap);
		stateCanvas.drawRGB(234,206,95);  //  clear the panel
		stateXoffsetIN=20;
		stateCanvas.drawText(BluetoothTesting.statusField,stateXoffsetIN,this.statusHeight-this.statusCharLift,this.stateTextPaint);
    }
    
    private void displayLogo() {
		// mark out the bitmap area that will receive the logo - needed for hot-spot.
		// x,y are stored as absolute screen values.
		float base=this.yOffsetInfoBlock+this.yOffsetInfoTextTOsquare+(this.yOffsetBlockStep)*4+(this.yInfoSquareHeight*1.5F);
		// The logo is a square half the height left below the battery row, centred vertically in
		// that space and right-aligned. With base 496 in a 624 px panel it is 64 px wide with its
		// top near 528.
		float sqSize=(this.infoHeight-base)/2;
		float left=this.infoWidth-this.xOffsetInfoBlock-sqSize;
		float top=(this.infoHeight-base)/2+base-sqSize/2;
		RectF vr1=new RectF(left,top,left+sqSize,top+sqSize);
		// absolute position on screen
		float wx=left+this.infoCanvasMarginX;
		float wy=top+this.graphCanvasMarginYtop;
		BluetoothTesting.logoArea=new RectF (wx,wy,wx+sqSize,wy+sqSize);
		// The resource is decoded, then scaled into the square, because drawBitmap is given a null
		// source rectangle.
		logoBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.cursorlogo_hear_256);
		infoCanvas.drawBitmap(logoBitmap,null,vr1,null);
		// draw an outline of the logo area
		infoCanvas.drawRect( vr1, markerPaint );
    }
 
    
    /**
     * Draws an LED image into the top-right square of row 0. Any code other than the five
     * constants shows green_off. The image is decoded on every call and the view is not
     * invalidated here.
     */
    void displayLed(int colour) {
		float left=this.infoWidth-this.xOffsetInfoBlock-this.yInfoSquareHeight;
		float top=this.yOffsetInfoBlock+this.yOffsetInfoTextTOsquare;		
		// The LED square covers the last yInfoSquareHeight of row 0, overlapping the half square
		// by which that row's box stops short.
		RectF vr1=new RectF(left,top,left+this.yInfoSquareHeight,top+this.yInfoSquareHeight);
        Resources r = this.getResources();
            switch(colour) {
            	case blackOff:
            		ledBitmap=BitmapFactory.decodeResource(r,R.drawable.black_led_off);
            		break;
            	case greenOff:
            		ledBitmap=BitmapFactory.decodeResource(r,R.drawable.green_led_off);
            		break;
            	case greenOn:
            		ledBitmap=BitmapFactory.decodeResource(r,R.drawable.green_led_on);
            		break;
            	case orangeOn:
            		ledBitmap=BitmapFactory.decodeResource(r,R.drawable.orange_led_on);
            		break;
            	case redOn:
            		ledBitmap=BitmapFactory.decodeResource(r,R.drawable.red_led_on);
            		break;
            	default:
            		ledBitmap=BitmapFactory.decodeResource(r,R.drawable.green_led_off);
            		break;  	
            }
			this.infoCanvas.drawBitmap(ledBitmap,null,vr1,null);

	}

	/**
	 * Draws the four labelled rows (test, sample, pressure, timeout) whose values onDraw writes at
	 * run time, then the LED, an empty battery and the logo.
	 */
	private void constructInfoPanel() {
		// Half the outline stroke; insetting by it keeps the 3 px stroke inside the filled box.
		float width=this.linePaint.getStrokeWidth()/2F;
		for ( short i=0; i<4; i++ ) {
			if ( i==0) {
				float left1=this.xOffsetInfoBlock;
				// Box tops step by infoHeight/6.5, about 96 px for 624. Each label baseline sits
				// yOffsetInfoTextTOsquare above its box.
				float top1=this.yOffsetInfoBlock+(this.yOffsetInfoTextTOsquare)+i*this.yOffsetBlockStep;
				float right1=this.infoWidth-this.xOffsetInfoBlock-(this.yInfoSquareHeight)/2;
				float bottom1=top1+this.yInfoSquareHeight;
				RectF vr1=new RectF(left1,top1,right1,bottom1);
				this.infoCanvas.drawRect( vr1, this.blockPaint);
				// fill area upto Left\Right offset
				left1=this.xOffsetInfoBlock+(width);
				top1=this.yOffsetInfoBlock+(this.yOffsetInfoTextTOsquare)+i*this.yOffsetBlockStep+(width);
				right1=this.infoWidth-this.xOffsetInfoBlock-(this.yInfoSquareHeight/2)-width;
				bottom1=top1+this.yInfoSquareHeight-(width*2);
				RectF hr=new RectF(left1,top1,right1,bottom1);
				this.infoCanvas.drawRect(hr,this.linePaint);
				// there is a led to draw, so leave some room on right
				} else {
					float left1=this.xOffsetInfoBlock;
					float top1=this.yOffsetInfoBlock+(this.yOffsetInfoTextTOsquare)+i*this.yOffsetBlockStep;
					float right1=this.infoWidth-this.xOffsetInfoBlock;
					float bottom1=top1+this.yInfoSquareHeight;
					RectF vr1=new RectF(left1,top1,right1,bottom1);
					this.infoCanvas.drawRect( vr1, this.blockPaint);
					// fill area upto Left\Right offset
					left1=this.xOffsetInfoBlock+(width);
					top1=this.yOffsetInfoBlock+(this.yOffsetInfoTextTOsquare)+i*this.yOffsetBlockStep+(width);
					right1=this.infoWidth-this.xOffsetInfoBlock-(width);
					bottom1=top1+this.yInfoSquareHeight-(width*2);
					RectF hr=new RectF(left1,top1,right1,bottom1);
					this.infoCanvas.drawRect(hr,this.linePaint);
				}
			
		    	switch(i) {
    			case 0:
	    			this.infoCanvas.drawText("test",this.xOffsetInfoBlock,this.yOffsetInfoBlock+(i*this.yOffsetBlockStep), infoTextPaint);
	    			break;
    			case 1:
			    	this.infoCanvas.drawText("sample",this.xOffsetInfoBlock,this.yOffsetInfoBlock+(i*this.yOffsetBlockStep), infoTextPaint);
	    			break;
	    		case 2:
			    	this.infoCanvas.drawText("pressure (mB)",this.xOffsetInfoBlock,this.yOffsetInfoBlock+(i*this.yOffsetBlockStep), infoTextPaint);
	    			break;
	    		case 3:
			    	this.infoCanvas.drawText("timeout",this.xOffsetInfoBlock,this.yOffsetInfoBlock+(i*this.yOffsetBlockStep), infoTextPaint);
	    			break;
		    	}
		    
		}
		displayLed(greenOff);
    	// 0 is raised to MinBatteryValue_Down, so the icon starts with no fill.
    	constructBattery(0);
    	this.displayLogo();

    	
	}
		
	/**
	 * Splits the plot into five one-second time segments and six pressure segments. A 960 px graph
	 * with 18 px side offsets gives 184.8 px segments and 3.08 px between samples. A 624 px height
	 * with 28 px margins and a 12 px stub gives y segments of about 92.7 px.
	 */
	private void setupGraphOutline() {
		this.xAxisSegmentSize=(this.x_field_max-(this.xGraphOffsetLeft+this.xGraphOffsetRight))/5F; // 5 segments
		this.xSampleWidth=(this.xAxisSegmentSize)/maxSamplesPerSecond;
        // The stub length is subtracted so that the tick stubs and the x labels fit below the
        // axis.
        this.yAxisSegmentSize=(this.y_field_max-(this.yGraphOffsetTop+this.yGraphOffsetBot)-this.xStubLength)/6F;  // allow for extra room to get tracker with offset
		this.xAxisLength=this.xAxisSegmentSize*5F;
		this.yAxisLength=this.yAxisSegmentSize*6F;
		// Y of zero pressure. onDraw plots each sample at this value minus pressureVal.
		this.yAxisValOffset=this.yGraphOffsetTop+this.yAxisLength;
		this.maxDeviation=(this.yAxisSegmentSize/10F)+0.5F;
		// yCor is one segment below the top, which is the line labelled 5 because the labels count
		// up from the bottom.
		this.yCor=this.yGraphOffsetTop+this.yAxisSegmentSize;
		// Baseline for the x labels, halfway through the space below the stubs.
		this.axisCipherYpos=this.yGraphOffsetTop+this.yAxisLength+this.yStubLength+((this.yGraphOffsetBot+this.xStubLength)/2);
	}
	
	/**
	 * Clears and redraws the whole plot frame on both bitmaps, erasing any curve. It resets
	 * sampleNum to 0, so the next onDraw restarts from the first sample. It also publishes
	 * graphArea in view coordinates.
	 */
	protected void constructGraphOutline() {
		sampleNum=0;
		float x;
		this.graphCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); 
		this.graphCanvas.drawARGB(200,100,100,100); //Gray
		
		this.graphCanvas.drawRect(this.xGraphOffsetLeft,this.yGraphOffsetTop,this.xGraphOffsetLeft+this.xAxisLength,this.yGraphOffsetTop+this.yAxisLength, gradientPaint);

		float wx=this.graphCanvasMarginX+this.xGraphOffsetLeft;
		float wy=this.graphCanvasMarginYtop+this.yGraphOffsetTop;
		BluetoothTesting.graphArea=new RectF (wx, wy,wx+this.xAxisLength,wy+this.yAxisLength);
        // The print canvas is left transparent; only black lines and text are drawn on it.
        this.printCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);


        // layout grid and marker lines add numbers to the axes
        for(short i=0;i<=5;i++) {
			// draw markers out of box
			graphCanvas.drawLine(this.xGraphOffsetLeft+(i*this.xAxisSegmentSize), this.yGraphOffsetTop+this.yAxisLength,this.xGraphOffsetLeft+(i*this.xAxisSegmentSize), this.yGraphOffsetTop+this.yAxisLength+this.yStubLength, markerPaint);
            printCanvas.drawLine(this.xGraphOffsetLeft+(i*this.xAxisSegmentSize), this.yGraphOffsetTop+this.yAxisLength,this.xGraphOffsetLeft+(i*this.xAxisSegmentSize), this.yGraphOffsetTop+this.yAxisLength+this.yStubLength, printLPaint);
			// write in second increments
	        x=this.xGraphOffsetLeft+this.xAxisSegmentSize*i-(this.axisTextspace/4);
			this.graphCanvas.drawText(String.valueOf(i),x,this.axisCipherYpos, this.axisCipherPaint);
            this.printCanvas.drawText(String.valueOf(i),x,this.axisCipherYpos, this.printAPaint);


        }
		for(short i=1;i<5;i++) {  // interior verticals
		    graphCanvas.drawLine(this.xGraphOffsetLeft+(i*this.xAxisSegmentSize), this.yGraphOffsetTop,this.xGraphOffsetLeft+(i*this.xAxisSegmentSize), this.yGraphOffsetTop+this.yAxisLength, gridPaint);
            printCanvas.drawLine(this.xGraphOffsetLeft+(i*this.xAxisSegmentSize), this.yGraphOffsetTop,this.xGraphOffsetLeft+(i*this.xAxisSegmentSize), this.yGraphOffsetTop+this.yAxisLength, printLPaint);

        }

        for(short i=0;i<=6;i++) { // markers out of box
			graphCanvas.drawLine(this.xGraphOffsetLeft,this.yGraphOffsetTop+i*this.yAxisSegmentSize, this.xGraphOffsetLeft-this.xStubLength,this.yGraphOffsetTop+i*this.yAxisSegmentSize, markerPaint);
            printCanvas.drawLine(this.xGraphOffsetLeft,this.yGraphOffsetTop+i*this.yAxisSegmentSize, this.xGraphOffsetLeft-this.xStubLength,this.yGraphOffsetTop+i*this.yAxisSegmentSize, printLPaint);
			// write pressure value increments
			graphCanvas.drawText(String.valueOf(i),this.xGraphOffsetLeft-this.xStubLength-this.axisTextspace/2,this.yGraphOffsetTop+this.yAxisLength+axisTextheight/2-this.yAxisSegmentSize*i, this.axisCipherPaint);
            printCanvas.drawText(String.valueOf(i),this.xGraphOffsetLeft-this.xStubLength-this.axisTextspace/2,this.yGraphOffsetTop+this.yAxisLength+axisTextheight/2-this.yAxisSegmentSize*i, this.printAPaint);
		}
		for(short i=1;i<6;i++) {   // interior horizontals
			// i counts down from the top, so i==2 is the line labelled 4, drawn in the failure
			// paint on screen and heavy black on print.
			if(i==2) {
				 graphCanvas.drawLine(this.xGraphOffsetLeft,this.yGraphOffsetTop+i*this.yAxisSegmentSize, this.xGraphOffsetLeft+this.xAxisLength,this.yGraphOffsetTop+i*this.yAxisSegmentSize, failurePaint); //Below target mark
                printCanvas.drawLine(this.xGraphOffsetLeft,this.yGraphOffsetTop+i*this.yAxisSegmentSize, this.xGraphOffsetLeft+this.xAxisLength,this.yGraphOffsetTop+i*this.yAxisSegmentSize, printFPaint); //Below target mark
			} else {
                graphCanvas.drawLine(this.xGraphOffsetLeft,this.yGraphOffsetTop+i*this.yAxisSegmentSize, this.xGraphOffsetLeft+this.xAxisLength,this.yGraphOffsetTop+i*this.yAxisSegmentSize, gridPaint);
                // The print copy leaves out the line at i==1 (label 5); the dashed band lines
                // drawn below bracket it.
                if(i!=1) printCanvas.drawLine(this.xGraphOffsetLeft,this.yGraphOffsetTop+i*this.yAxisSegmentSize, this.xGraphOffsetLeft+this.xAxisLength,this.yGraphOffsetTop+i*this.yAxisSegmentSize, printLPaint);
			}
		}
		// Dashed lines maxDeviation above and below yCor mark the band around the label-5 line.
		this.graphCanvas.drawLine(this.xGraphOffsetLeft,this.yCor-this.maxDeviation, this.xGraphOffsetLeft+this.xAxisLength,this.yCor-this.maxDeviation, dashPaint);
        this.printCanvas.drawLine(this.xGraphOffsetLeft,this.yCor-this.maxDeviation, this.xGraphOffsetLeft+this.xAxisLength,this.yCor-this.maxDeviation, printdPaint);

        this.graphCanvas.drawLine(this.xGraphOffsetLeft,this.yCor+this.maxDeviation, this.xGraphOffsetLeft+this.xAxisLength,this.yCor+this.maxDeviation, dashPaint);
        this.printCanvas.drawLine(this.xGraphOffsetLeft,this.yCor+this.maxDeviation, this.xGraphOffsetLeft+this.xAxisLength,this.yCor+this.maxDeviation, printdPaint);

        // draw border rectangle
		graphCanvas.drawRect(this.xGraphOffsetLeft,this.yGraphOffsetTop, this.xGraphOffsetLeft+this.xAxisLength, this.yGraphOffsetTop+this.yAxisLength, markerPaint);
        printCanvas.drawRect(this.xGraphOffsetLeft,this.yGraphOffsetTop, this.xGraphOffsetLeft+this.xAxisLength, this.yGraphOffsetTop+this.yAxisLength, printLPaint);

		// draw the axes notation: Pressure in mBar and Time in secs.
		path.reset();
		// Vertical path from just under the label-5 line up to the top edge, so "mB" reads bottom
		// to top to the left of the stubs.
		path.moveTo(this.xGraphOffsetLeft-this.xStubLength,this.yGraphOffsetTop+this.yAxisSegmentSize-(this.yAxisSegmentSize/4));  // last parm is to correct for height of the text on the canvas
		path.lineTo(this.xGraphOffsetLeft-this.xStubLength,0);
		path.close();
		graphCanvas.drawTextOnPath("mB", path, 0, -1, this.axisNamePaint);
        printCanvas.drawTextOnPath("mB", path, 0, -1, this.printNPaint);

        // note that canvas origin is in the top left

		path.reset();
					
		// Horizontal path from the fourth tick to the graph's right edge, below the labels. "sec."
		// starts a third of a segment along it.
		path.moveTo(this.xGraphOffsetLeft+this.xAxisSegmentSize*4F,this.yGraphOffsetTop+this.yAxisLength+this.yStubLength+this.axisTextheight+1F);  // last parm is to correct for height of the text on the canvas
		path.lineTo(this.graphBitmapmaxPixX,this.yGraphOffsetTop+this.yAxisLength+this.yStubLength+this.axisTextheight-0F);
		path.close();
		graphCanvas.drawTextOnPath("sec.", path, this.xAxisSegmentSize/3F, 0, this.axisNamePaint);
        printCanvas.drawTextOnPath("sec.", path, this.xAxisSegmentSize/3F, 0, this.printNPaint);

    }

	/**
	 * Progress is a width in pixels from the left of the strip. 0 repaints the whole strip in one
	 * colour; any other value draws from 0 to Progress with curvePaint, whose STROKE style
	 * outlines rather than fills. Nothing is cleared first and nothing is invalidated.
	 */
	protected void updateProgressbar(short Progress) {
        
		if(Progress == 0) {
        	this.progressCanvas.drawRGB(55,55,55);
        	return;  	
		}
		else {	
	    	this.progressCanvas.drawRect(0, 0, Progress, this.progressHeight, curvePaint);
        }
	}

	/**
	 * EXACTLY and AT_MOST specs give the offered size; UNSPECIFIED gives 500 px.
	 */
	private int measure(int measureSpec) {
		int result = 0;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
			result = specSize;
		} else { result = 500; }
		return result;
	}

    /**
     * Records the measured size as the base for all layout. While netMeasureFound is false, each
     * measure pass runs initOtoView and rebuilds every paint and bitmap. onDraw uses those
     * bitmaps, so it relies on a measure pass having run first.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension (measure(widthMeasureSpec),measure(heightMeasureSpec));
		this.netPixscreenX=getMeasuredWidth();
		this.netPixscreenY=getMeasuredHeight();
		if (!netMeasureFound) 
		{
			this.initOtoView();
		}
	}

    @Override
    protected void onDraw(Canvas canvas) {

    	// The buttons sit side by side in the top gap, each buttonW apart, matching their hit
    	// areas.
    	canvas.drawBitmap(this.exitButtonBitmap,this.graphCanvasMarginX,this.visibleBackgroundHeight, null);
    	canvas.drawBitmap(this.printButtonBitmap,this.graphCanvasMarginX+this.buttonW*1F,this.visibleBackgroundHeight, null);
    	canvas.drawBitmap(this.startButtonBitmap,this.graphCanvasMarginX+this.buttonW*2F,this.visibleBackgroundHeight, null);

		// Graph and info panel share the top at graphCanvasMarginYtop; the info panel starts at
		// the graph bitmap's right edge.
		canvas.drawBitmap(this.graphBitmap,this.graphCanvasMarginX,this.graphCanvasMarginYtop, null);
		canvas.drawBitmap(this.infoBitmap,this.infoCanvasMarginX,this.graphCanvasMarginYtop, null);
    	
		// The status label, state text and progress strip share the row under the buttons.
		canvas.drawBitmap(this.statusBitmap,this.graphCanvasMarginX,this.statusCanvasOffset, null);
		canvas.drawBitmap(this.stateBitmap,this.graphCanvasMarginX+this.statusPanelLength,this.statusCanvasOffset, null);
		canvas.drawBitmap(this.progressBitmap,this.infoCanvasMarginX,this.statusCanvasOffset, null);

        // The state bitmap is redrawn after it was blitted above, so a new statusField appears on
        // the next onDraw.
        stateCanvas.drawRGB(234,206,95);  //  clear the previous state text
		stateCanvas.drawText(BluetoothTesting.statusField,stateXoffsetIN,this.statusHeight-this.statusCharLift,this.stateTextPaint);

        // Row values are drawn straight onto the view each frame, at info-panel positions shifted
        // by the panel origin. The baseline is the row box bottom raised by infoValueCharLift. Row
        // 0 shows testNum and row 3 shows timeString.
        canvas.drawText(String.format("%d",testNum),this.xOffsetINblock+this.graphCanvasMarginX+this.graphBitmapmaxPixX+this.xOffsetInfoBlock,this.graphCanvasMarginYtop+this.yOffsetInfoBlock+(this.yOffsetBlockStep)*0+this.yInfoSquareHeight*1F+this.yOffsetInfoTextTOsquare-this.infoValueCharLift, infoValuePaint);
		canvas.drawText(BluetoothTesting.timeString,this.xOffsetINblock+this.graphCanvasMarginX+this.graphBitmapmaxPixX+this.xOffsetInfoBlock,this.graphCanvasMarginYtop+this.yOffsetInfoBlock+(this.yOffsetBlockStep)*3+this.yInfoSquareHeight*1F+this.yOffsetInfoTextTOsquare-this.infoValueCharLift, infoValuePaint);
		
		// A negative sampleNum draws neither the sample values nor the curve.
		if (this.sampleNum>0)  // over-write samples display by current values
            {
				canvas.drawText(String.format("%03d", this.sampleNum), this.xOffsetINblock + this.graphCanvasMarginX + this.graphBitmapmaxPixX + this.xOffsetInfoBlock, this.graphCanvasMarginYtop + this.yOffsetInfoBlock + (this.yOffsetBlockStep) * 1 + this.yInfoSquareHeight * 1F + this.yOffsetInfoTextTOsquare - this.infoValueCharLift, infoValuePaint);
				// pressureVal is in pixels, so dividing by the segment size gives axis units: 185
				// px with 92.7 px segments reads 2.0.
				canvas.drawText(String.format("%3.1f", this.pressureVal[this.sampleNum] / this.yAxisSegmentSize), this.xOffsetINblock + this.graphCanvasMarginX + this.graphBitmapmaxPixX + this.xOffsetInfoBlock, this.graphCanvasMarginYtop + this.yOffsetInfoBlock + (this.yOffsetBlockStep) * 2 + this.yInfoSquareHeight * 1F + this.yOffsetInfoTextTOsquare - this.infoValueCharLift, infoValuePaint);
		        // Segments from prv to sampleNum are added to the persistent bitmaps, and starting
		        // at prv repeats the last segment drawn before. With prv 1 and sampleNum 3 it
		        // draws 0–1, 1–2 and 2–3, then prv becomes 3.
		        for(int p=this.prv;p<=this.sampleNum;p++)
		        { 
		        	graphCanvas.drawLine(this.xGraphOffsetLeft+(p-1)*this.xSampleWidth, this.yAxisValOffset-this.pressureVal[p-1],this.xGraphOffsetLeft+p*this.xSampleWidth, this.yAxisValOffset-this.pressureVal[p], curvePaint);
                    printCanvas.drawLine(this.xGraphOffsetLeft+(p-1)*this.xSampleWidth, this.yAxisValOffset-this.pressureVal[p-1],this.xGraphOffsetLeft+p*this.xSampleWidth, this.yAxisValOffset-this.pressureVal[p], printCPaint);

                }
				this.prv=this.sampleNum;
		}
		else  if (this.sampleNum==0)
		{
			// Drawing starts again from the first segment after the outline has been rebuilt.
			this.prv=pressureGraphoverhead;
			// zero sample num and pressure displays to begin with after clearing screen
			canvas.drawText(String.format("%03d",this.sampleNum),this.xOffsetINblock+this.graphCanvasMarginX+this.graphBitmapmaxPixX+this.xOffsetInfoBlock,this.graphCanvasMarginYtop+this.yOffsetInfoBlock+(this.yOffsetBlockStep)*1+this.yInfoSquareHeight*1F+this.yOffsetInfoTextTOsquare-this.infoValueCharLift, infoValuePaint);
			canvas.drawText(String.format("%3.1f",(float)0),this.xOffsetINblock+this.graphCanvasMarginX+this.graphBitmapmaxPixX+this.xOffsetInfoBlock,this.graphCanvasMarginYtop+this.yOffsetInfoBlock+(this.yOffsetBlockStep)*2+this.yInfoSquareHeight*1F+this.yOffsetInfoTextTOsquare-this.infoValueCharLift, infoValuePaint);

        }
	}

    // saves the graph and print bitmaps as PNG files in the background
    private class BitmapWorkerTask extends AsyncTask<OutputStream, Integer, String> {

        // Before running code in separate thread
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the save. The message shows once onDraw next runs.
            BluetoothTesting.statusField="SAVING FILE...";
            Log.d(OTAG, "SAVE THREAD HAS BEEN STARTED ********************");
        }

        // The code to be executed in a background thread.
        @Override
        protected String doInBackground(OutputStream... streams) {

            try {
            Log.d(OTAG, "SAVE GRAPH IMAGE THREAD ******************** in: ");
            int i=0;
            // An IOException ends the loop; every stream is closed and the save is reported failed.
            for (OutputStream stream:streams) {
            	Log.d(OTAG, "SAVE GRAPH IMAGE THREAD ******************** in: "+i);
            	// The stream's position picks the bitmap: index 0 gets the screen graph and 1 the
            	// print copy. Any further streams are closed without data.
            	if(i==0) { graphBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream); }
            	if(i==1) { printBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream); }
            	stream.flush(); stream.close();
            	i++;
            }
            } catch (IOException e) {
            	Log.d(OTAG, "SAVE GRAPH CRASHED ******************** ");
            	for (OutputStream stream:streams) {
            		try { stream.close(); } catch (IOException ignored) { }
            	}
            	// A non-null result marks failure for onPostExecute, which shows it in the status
            	// field.
            	return "SAVE FAILED";
            }
            // null signals that both files were written.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        // after executing the code in the thread
        @Override
        protected void onPostExecute(String file) {
            Log.d(OTAG, "THREAD FINISHED ******************** : "+file);
            // Runs on the UI thread once both files are written, registering them with the media
            // store. After a write error it shows the failure instead.
            if (file != null) { BluetoothTesting.statusField = file; return; }
            // Adds both saved files to the platform media database so that other apps can find
            // them.
            MediaScannerConnection.scanFile(OtoView.this.getContext(), new String[]{graphFile.toString()}, null, null);
            MediaScannerConnection.scanFile(OtoView.this.getContext(), new String[]{printFile.toString()}, null, null);
        }
    }

    private void misc () {
		}
	}
