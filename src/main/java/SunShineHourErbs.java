/*
 * Computes hourly solar radiation on a tilted roof for one chosen station and day, starting from
 * measured horizontal global radiation and sunshine hours. It shows the inputs and two
 * tilted-plane estimates in a table and a line chart beside a clickable station map. Station
 * coordinates load once from a text file into parallel arrays indexed by combo-box position.
 * Choosing a station or date, clicking the map or pressing a button refreshes the labels through
 * disp, recomputes through readData1 and repaints. Hourly inputs come from a background thread
 * that reads a remote hourly table page (application mode) or from local data files (applet mode),
 * and calc splits each hour into direct and diffuse parts before transposing them to the roof
 * plane. The nested dialog class turns the same shared arrays into per-hour theoretical power
 * output.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.GregorianCalendar;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * Runs as an applet or, through main, inside a frame; as a Runnable its run method is the one-day
 * hourly fetch, started from paintS and readDataHP.
 */
public class SunShineHourErbs extends JApplet implements Runnable {
	static String version = "[Ver 1.0]";
	static int appletMode = 1; // 1=アプレット, 0=Javaアプリ
	static int paramMode = 2; // 0=3状態切替, 1=5状態切替, 2=Erbs/METPV比較
	/**
	 * Gives anonymous listeners, the nested dialog and the fetch thread a handle to this instance,
	 * where "this" would name the inner object.
	 */
	SunShineHourErbs self = this;
	/**
	 * Used only as the parent window passed to the MyDialogG constructor.
	 */
	JFrame owner = new JFrame();
	/**
	 * A new fetch thread is created for each request and is not joined.
	 */
	Thread th = null;
	/**
	 * setInit sets this to 1, so the first-paint setup in paintS runs once.
	 */
	int startF = 0;

	JPanel jp = new JPanel(); // 左側(入力部+地図)
	JPanel pN = new JPanel(); // 入力部
	JPanel pN1 = new JPanel(); // 和文ラベル
	JPanel pN2 = new JPanel(); // 各種入力値入力部
	JLabel labRO = new JLabel("地点", SwingConstants.CENTER);
	JComboBox<String> jcbRO = new JComboBox<String>(); // 局No
	JLabel labLA = new JLabel("北緯", SwingConstants.CENTER);
	JLabel labLAV = new JLabel("", SwingConstants.CENTER);
	JLabel labLO = new JLabel("東経", SwingConstants.CENTER);
	JLabel labLOV = new JLabel("", SwingConstants.CENTER);
	JLabel labH = new JLabel("標高", SwingConstants.CENTER);
	JLabel labHV = new JLabel("", SwingConstants.CENTER);
	JLabel labYY = new JLabel("年", SwingConstants.CENTER);
	JComboBox<String> jcbYY = new JComboBox<String>();
	JLabel labMM = new JLabel("月", SwingConstants.CENTER);
	JComboBox<String> jcbMM = new JComboBox<String>();
	JLabel labDD = new JLabel("日", SwingConstants.CENTER);
	JComboBox<String> jcbDD = new JComboBox<String>();
	JLabel labMJ = new JLabel("日射量単位", SwingConstants.CENTER);
	JButton jbMJ = new JButton("kWh/m2/h");
	JLabel labNum = new JLabel("地図表示点", SwingConstants.CENTER);
	String[] numOptions = { "全国801地点", "気象官署150地点", "都道府県庁47地点" };
	/**
	 * changeNum cycles through numOptions, and the index nNum filters which stations are drawn and
	 * clickable.
	 */
	JButton jbNum = new JButton(numOptions[0]);
	JLabel labSh = new JLabel("屋根傾斜,方位", SwingConstants.CENTER);
	/**
	 * Tilt and azimuth in degrees, read by getShadowData2 as two comma-separated numbers.
	 */
	JTextField tfR = new JTextField("28.8, 25");
	JLabel labDummy1 = new JLabel();
	JButton jbGo = new JButton("計算 & ｸﾞﾗﾌ描画");

	JLabel labDummy2 = new JLabel();
	JButton jbClear = new JButton("入力ﾃﾞｰﾀ ｸﾘｱ");
	
	JLabel labDummy3 = new JLabel();
	
	JButton jbHP = new JButton("気象庁ﾃﾞｰﾀ 取込み");

	JPanel jpMap = new JPanel();
	JPanel jpGraph = new JPanel();
	JPanel jpC = new JPanel();
	JPanel jpC1 = new JPanel();

	/**
	 * Index 0 holds the caption, indices 1 to 16 hold the hours 4 to 19, and index 17 holds the
	 * total.
	 */
	JLabel yL[] = new JLabel[18]; // 時刻ラベル
	JLabel xL[] = new JLabel[5]; // 行見出しラベル

	String[] xTN = { "全天", "日照", "", "Erbs", "METPV" };
	/**
	 * Rows follow xTN: global, sunshine, a blank row that disp leaves empty, Erbs, METPV. The 16
	 * columns are hourly slots starting at 4:00, and row totals go into dataL.
	 */
	JTextField[][] data = new JTextField[5][16];
	JLabel[] dataL = new JLabel[5];

	int wW, wH;
	int pX0, pY0, pDX, pDY;
	/**
	 * Non-leap month lengths; paintS and MyDialogG patch February to 29 when year % 4 == 0.
	 */
	int nday[] = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	/**
	 * Applied as (1 - trb/100); for example, October's 15 gives a factor of 0.85.
	 */
	int trb[] = { 10, 10, 15, 15, 15, 20, 20, 20, 15, 15, 15, 10 }; // 損失率(%)
	/**
	 * Multiplied into every theoretical output computed in MyDialogG.paint2A.
	 */
	double efc1 = 0.94, efc2 = 0.95, kW = 5.365;
	/**
	 * Only the ratio is1/is is used: it rescales global radiation in paint2A, for example October
	 * 4.07/3.36 ≈ 1.21.
	 */
	double is[] = { 2.28, 2.84, 3.72, 4.71, 5.43, 5.08, 5.2, 5.36, 3.88, 3.36, 2.52, 2.13 };
	double is1[] = { 3.12, 3.53, 4.16, 4.81, 5.15, 4.68, 4.85, 5.28, 4.12, 4.07, 3.38, 3.04 };
	/**
	 * Used only as dir/(dir+dif) to set cdir when flgb1 ≥ 2, for example January 3.4/(3.4+4.7) ≈
	 * 0.42.
	 */
	double dir[] = { 3.40, 4.4, 6.2, 8.4, 9.9, 7.6, 8.5, 8.6, 7.5, 6.6, 4.6, 4.0 }; // 月別直達日射量
	double dif[] = { 4.70, 6.0, 7.70, 7.80, 8.6, 8.7, 9.2, 8.9, 7.6, 6.2, 4.6, 4.2 }; // 月別散乱日射量
	double cdir = 0.5, cdif = 0.5; // 直達日射比、散乱日射比

	int pMM = 1;
	int nYY = 1;
	int nMJ = 1; // 日射量単位の添え字
	String[] MJ = { "MJ/m2/h", "kWh/m2/h" };
	/**
	 * Divisors per unit index (1 for MJ, 3.6 for kWh, since 1 kWh = 3.6 MJ). k always holds MJ and
	 * disp divides by these for display.
	 */
	double[] cc = { 1, 3.6 };
	/**
	 * setPos reads exactly this many lines, and every per-station array is sized by it.
	 */
	int NP = 801;
	int[] rno = new int[NP]; // 地点Noテーブル
	/**
	 * Inverse of rno: hint[rn - 1] is the row whose first field is rn, so station numbers must lie
	 * in 1..NP.
	 */
	int[] hint = new int[NP]; // 地点Noテーブル
	int[] posno = new int[NP]; // 地点番号
	String[] aM = new String[NP];
	Font f = new Font("Monospaced", Font.PLAIN, 12);
	/**
	 * Shared by fileIn1, fileIn2 and run, so closeBr can close whichever stream was open when a
	 * read failed.
	 */
	BufferedReader br;
	/**
	 * Selected station's combo index; disp refreshes it and the lat/lon/hei arrays are read at it.
	 */
	int pp = 0;
	int YY = 2011;
	int MM = 10;
	int DD = 0;
	int day = 0, md = 31;
	String nnam = "";
	/**
	 * Rows: 0 global radiation (MJ), 1 sunshine (h), 3 Erbs tilted result (MJ), 4 METPV tilted
	 * result (MJ). Columns 0 to 15 are hourly slots and column 16 is the total.
	 */
	double k[][] = new double[6][17];
	/**
	 * Per-slot "actual" output series read by paint2A; index 16 is its total.
	 */
	double dbsdrl[] = new double[17];
	double dbsdrl0[] = new double[17];
	double dbsdrl1[] = new double[17];
	double dbsdrl2[] = new double[17];
	double ij[][] = new double[31][13];
	double ij1[][] = new double[31][13];
	double ex[] = new double[13];
	int[] w3 = new int[3]; // 今日の年月日

	/**
	 * 161 solar-position samples at 0.1 h steps from 4.0 h to 20.0 h inclusive. Sample i*10+5 is
	 * the midpoint of hourly slot i, for example slot 0 at 4.5 h.
	 */
	int nnt = 161, nt = 0;
	/**
	 * Results shared between calcB and calc(dv, tm): declination (deg), equation of time (h),
	 * distance factor, solar time (h), hour angle, altitude and azimuth (deg).
	 */
	double del, ee, es, L, l, tau, H, A;
	/**
	 * Per sample: [0] altitude and [1] azimuth, both in degrees.
	 */
	double[][] ha = new double[nnt][2];
	/**
	 * Sunrise and sunset as local clock hours; calcCos zeroes incidence outside them.
	 */
	double tsta, tend, tmid;
	double[] av = new double[nnt];
	/**
	 * av0 and av1 hold horizontal and tilted incidence factors per slot. av10 holds tilted
	 * radiation per slot in kWh with its total at 16, and av20 keeps a copy of the METPV result.
	 */
	double[] av1 = new double[17];
	double[] av0 = new double[17];
	double[] av10 = new double[17];
	double[] av20 = new double[17];
	/**
	 * [0] roof tilt and [1] roof azimuth in degrees; zero means a horizontal plane.
	 */
	double[] sang = new double[2];
	/**
	 * flga, flgh, flgb, flgb0, flgb21 and flgb22 are 1 to show a series and 0 to hide it. flgb1
	 * chooses the diffuse model: 3 is Erbs, other values ≥ 3 use calcHdH, and values below 3 only
	 * choose the cdir/cdif branch.
	 */
	int flga = 1, flgh = 1, flgb = 1, flgb0 = 1, flgb1 = -2, flgb21 = 1, flgb22 = 1;

	double alb = 0.2; // 地表面反射率
	
	int gx, gy; // グラフの外寸サイズ

	double[] lat = new double[NP];
	double[] lon = new double[NP];
	double[] hei = new double[NP];
	double lt, ln, H1;
	/**
	 * setPos sets 1 on the first row of each run of names sharing their first three characters.
	 */
	int[] ken = new int[NP];
	int nNum = 0;
	int[] nFC = { 801, 150, 47 };
	int[] nFC0 = { 155, 642, 783, 801 };
	int nFpsnm1 = nFC0[0];

	double ER1 = 6370;
	/**
	 * The coordinate conversions work only when this is not 1; here it stays 0.
	 */
	int mn = 0;
	/**
	 * Map extent in degrees (lo1..lo2 by la1..la2); dl widens the longitude range that paintS
	 * accepts for the click marker.
	 */
	int lo1 = 130, lo2 = 145, la1 = 30, la2 = 45, dl = 5;
	/**
	 * w and Height are the map panel size, recorded on each paint and used to scale the image
	 * calibration points.
	 */
	int w, Height, rs;
	// img関係の変数
	int w_img, h_img;

	Image jp1 = null;

	int zm = 100;

	int zmx, zmy, zmlo = 133, zmla = 34;
	/**
	 * Image-pixel corners of the map grid: m1 is (lo1, la1), m2 is (lo2, la1), m3 is (lo2, la2)
	 * and m4 is (lo1, la2).
	 */
	int m1x = 46, m1y = 469, m2x = 422, m2y = 469, m3x = 383, m3y = 28, m4x = 59, m4y = 28;
	/**
	 * Last clicked longitude and latitude, in radians.
	 */
	double mlo, mla;
	double[] pd = new double[3];
	/**
	 * Last clicked screen point; mps[0] > 0 marks that a click has occurred.
	 */
	int[] mps = new int[2];
	double ab0 = 23.433333333333334d;
	/**
	 * Reference meridian for clock time: each 15° of longitude away from it shifts solar time by
	 * one hour.
	 */
	double lo0 = 135.0d;
	int nightMode = 0;
	int dtime;

	double al, tr, dt, t1, fi, vx, vy, vz, vx0, vy0, vz0, vx1, vy1, vz1, vx2, vy2, vz2;
	double[] xb = new double[3];
	double[] yb = new double[3];
	double[] zb = new double[3];
	double[] xb0 = new double[3];
	double[] yb0 = new double[3];
	double[] zb0 = new double[3];

	Color b1 = new Color(0xffccff);
	Color b2 = new Color(0xccffcc);

	DecimalFormat s1 = new DecimalFormat("0.0");
	DecimalFormat s2 = new DecimalFormat("0.00");
	DecimalFormat s3 = new DecimalFormat("0.000");
	Border border = BorderFactory.createLineBorder(Color.GREEN, 1);
	Border border1 = BorderFactory.createLineBorder(Color.ORANGE, 1);

	/**
	 * Application entry: switches to application mode, optionally takes paramMode from the first
	 * argument, and hosts the applet in a 900×600 frame. The String constructor calls init because
	 * no applet container will.
	 */
	public static void main(String[] args) {
		appletMode = 0;
		if (args.length > 0)
			paramMode = Integer.parseInt(args[0]);
		JFrame frm = new JFrame("SunShineHourErbs: 1H毎 斜面日射量の計算" + version);
		// JFrameのコンテントペインに追加
		frm.getContentPane().add(new SunShineHourErbs("Win"));
		// フレームの寸法を設定
		frm.setSize(900, 600);
		frm.setVisible(true); // フレームを表示
		frm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	} // main()

	/**
	 * Used by an applet container, which calls init itself afterwards.
	 */
	public SunShineHourErbs() {
	}

	public SunShineHourErbs(String hoge) {
		init();
	}

	/**
	 * Lays out two columns (input panel above the map, table above the chart), loads stations,
	 * wires listeners and finally selects station 585. That selection's item event performs the
	 * first computation.
	 */
	public void init() { // 初期値
		// In comparison mode the model flag starts at Erbs (3).
		if (paramMode == 2)
			flgb1 = 3;

		Container c = getContentPane();
		GridBagLayout gl = new GridBagLayout();
		c.setLayout(gl);
		GridBagConstraints gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.BOTH;
		gc.weightx = 0.5;
		gc.weighty = 0.5;

		// 最上段左
		gc.gridx = 0;
		gc.gridy = 0;
		gc.gridheight = 1;
		gc.gridwidth = 1;
		gl.setConstraints(jp, gc);
		jp.setLayout(new GridLayout(2, 1));

		// 最上段左上
		GridBagLayout gl1 = new GridBagLayout();
		pN.setLayout(gl1);
		GridBagConstraints gc1 = new GridBagConstraints();
		gc1.fill = GridBagConstraints.BOTH;
		gc1.weightx = 0.5;
		gc1.weighty = 0.5;

		// 最上段左上左

		gc1.gridx = 0;
		gc1.gridy = 0;
		gc1.gridheight = 1;
		gc1.gridwidth = 1;
		gl1.setConstraints(pN1, gc1);
		pN1.setLayout(new GridLayout(13, 1)); // 行数=入力項目数
		pN1.add(labRO);
		labRO.setOpaque(true);
		labRO.setBackground(b2);
		pN1.add(labLA);
		labLA.setOpaque(true);
		labLA.setBackground(b2);
		pN1.add(labLO);
		labLO.setOpaque(true);
		labLO.setBackground(b2);
		pN1.add(labH);
		labH.setOpaque(true);
		labH.setBackground(b2);
		pN1.add(labYY);
		labYY.setOpaque(true);
		labYY.setBackground(b2);
		pN1.add(labMM);
		labMM.setOpaque(true);
		labMM.setBackground(b2);
		pN1.add(labDD);
		labDD.setOpaque(true);
		labDD.setBackground(b2);
		pN1.add(labMJ);
		labMJ.setOpaque(true);
		labMJ.setBackground(b2);
		pN1.add(labNum);
		labNum.setOpaque(true);
		labNum.setBackground(b2);
		pN1.add(labSh);
		labSh.setOpaque(true);
		labSh.setBackground(b2);
		pN1.add(labDummy1);
		labDummy1.setOpaque(true);
		labDummy1.setBackground(b2);
		pN1.add(labDummy2);
		labDummy2.setOpaque(true);
		labDummy2.setBackground(b2);
		
		pN1.add(labDummy3);
		labDummy3.setOpaque(true);
		labDummy3.setBackground(b2);
		
		pN.add(pN1);
		// 最上段左上右

		gc1.weightx = 0.5;
		gc1.weighty = 0.5;
		gc1.gridx = 1;
		gc1.gridy = 0;
		gc1.gridheight = 1;
		gc1.gridwidth = 2;
		gl1.setConstraints(pN2, gc1);
		pN2.setLayout(new GridLayout(13, 1)); // 行数=入力項目数

		pN2.add(jcbRO); // 局No
		// Must run before any selection, because disp and paintS index lat/lon/hei by the combo
		// position that this fills.
		setPos();
		jcbRO.setMaximumRowCount(30);
		pN2.add(labLAV);
		setBF1(labLAV, Color.BLUE);
		pN2.add(labLOV);
		setBF1(labLOV, Color.BLUE);
		pN2.add(labHV);
		setBF1(labHV, Color.BLUE);
		// Years run from the current year down to 1971, newest first; for example, 2024 gives 54
		// entries.
		int yNow = new GregorianCalendar().get(GregorianCalendar.YEAR);
		for (int i = 0; i <= yNow - 1971; i++) {
			jcbYY.addItem("" + (yNow - i));
		}

		pN2.add(jcbYY);
		jcbYY.setMaximumRowCount(20);
		// Leaves the selection unchanged if "2011" is not among the entries.
		jcbYY.setSelectedItem("2011");

		for (int i = 0; i < 12; i++) {
			jcbMM.addItem("" + (i + 1));
		}

		pN2.add(jcbMM);
		jcbMM.setMaximumRowCount(12);
		for (int i = 0; i < 31; i++) {
			jcbDD.addItem("" + (i + 1));
		}
		pN2.add(jcbDD);
		jcbDD.setMaximumRowCount(31);
		pN2.add(jbMJ);
		pN2.add(jbNum);
		pN2.add(tfR);
		tfR.setForeground(Color.BLUE);
		pN2.add(jbGo);
		jbGo.setBackground(Color.GREEN);
		pN2.add(jbClear);
		pN2.add(jbHP); // 気象庁データ取込みボタン
		pN.add(pN2);
		jp.add(pN);

		// Records the panel size into w and Height before paintS, because the coordinate
		// conversions scale by these fields.
		jpMap = new JPanel() {
			public void paint(Graphics g) {
				super.paint(g); // 背景を流し込む（だけ）
				w = getWidth();
				Height = getHeight();
				paintS(g);
			}
		}; // new JPanel

		jp.add(jpMap);
		c.add(jp);

		gc.weightx = 1.0;
		gc.weighty = 1.0;
		gc.gridx = 1;
		gc.gridy = 0;
		gc.gridheight = 1;
		gc.gridwidth = 3;
		gl.setConstraints(jpC, gc);
		jpC.setLayout(new BorderLayout()); // 図+表描画

		// グラフタイトル（時刻目盛）
		jpC1.setLayout(new GridLayout(6, 18));

		// グリッド1行
		for (int i = 0; i < 18; i++) {
			// Six rows of 18 cells: this header row, then five data rows each made of a caption,
			// 16 fields and a total label.
			yL[i] = new JLabel("", SwingConstants.CENTER);
			yL[i].setFont(f);
			jpC1.add(yL[i]);
			setBF1(yL[i], Color.BLACK);
			yL[i].setOpaque(true);
		}

		// 5行
		for (int i = 0; i < 5; i++) {
			// グリッド1要素目
			xL[i] = new JLabel(xTN[i], SwingConstants.CENTER);
			xL[i].setFont(f);
			jpC1.add(xL[i]);
			setBF1(xL[i], Color.BLACK);
			xL[i].setOpaque(true);
			for (int j = 0; j < 16; j++) {
				data[i][j] = new JTextField("");
				// Only the Erbs and METPV rows use the monospaced font.
				if (i > 2)
					data[i][j].setFont(f);
				jpC1.add(data[i][j]);
			}
			// 各行末要素
			dataL[i] = new JLabel("", SwingConstants.RIGHT);
			dataL[i].setFont(f);
			jpC1.add(dataL[i]);
			setBF1(dataL[i], Color.BLACK);
			dataL[i].setOpaque(true);

		}

		jpC.add(jpC1, BorderLayout.NORTH);
		// グラフ部分
		jpGraph = new JPanel() {
			// Stores the size in gx and gy so the mouse handler below can hit-test the same legend
			// boxes that paintC draws.
			public void paint(Graphics g) {
				super.paint(g); // 背景を流し込む（だけ）
				gx = getWidth();
				gy = getHeight();

				paintC(g, gx, gy);
			}
		}; // new JPanel

		jpC.add(jpGraph, BorderLayout.CENTER);

		setTitleUpper(0);

		for (int i = 0; i < 18; i++)
			yL[i].setBackground(b2);
		for (int i = 0; i < 5; i++)
			xL[i].setBackground(b1);
		for (int i = 0; i < 5; i++)
			dataL[i].setBackground(b1);

		c.add(jpC);

		// Swing sends a DESELECTED event for the old item and a SELECTED event for the new one;
		// skipping the first keeps one recomputation per change.
		ItemListener lR = new ItemListener() { // 局No/YY/MM/DD
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.DESELECTED)
					return;
				// Mode 2 only refreshes pp, YY, MM, DD and the coordinate labels, so readData1
				// works with the new selection.
				disp(2);			
				// Mode 0 re-reads the hourly inputs from the table fields, so the shown inputs are
				// kept and only the modeled rows change.
				readData1(0);
				repaint();
			}
		};
		jcbRO.addItemListener(lR);
		jcbYY.addItemListener(lR);
		jcbMM.addItemListener(lR);
		jcbDD.addItemListener(lR);

		ActionListener aL = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object ob = e.getSource();
				// Every button first refreshes the selection state and labels.
				disp(2);
				if (ob == jbMJ)
					changeUnit();
				if (ob == jbNum)
					changeNum();
				if (ob == jbClear)
					disp(0);
				// The fetch button returns here; recomputation runs when run or readDataHP
				// finishes loading.
				if (ob == jbHP) { // 気象庁データ取込み
					readDataHP();
					return;

				} else { // 計算＆グラフ描画指令	
					// Every other button recomputes from the table contents. After Clear the
					// fields are empty, parse to zero, and are emptied again just below.
					readData1(0);
					if (ob == jbClear) {
						disp(0);
					}
					repaint();
				}
			}
		};

		jbMJ.addActionListener(aL);
		jbNum.addActionListener(aL);
		jbGo.addActionListener(aL);
		jbClear.addActionListener(aL);


		jbHP.addActionListener(aL);
		// A press selects the nearest station; plain movement only updates the coordinate readout.
		jpMap.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				mouseP(me, 1);
			}
		});
		jpMap.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent me) {
				mouseP(me, 0);
			}
		});
		// Each legend row is a band h1/3 tall ending at y = h1·n/3. On the left, n=2 toggles
		// sunshine and n=3 toggles global radiation. Right of gx - gx/8, n=4 toggles flgb, n=5 is
		// the model row, and n=6 is METPV (comparison mode only).
		jpGraph.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				int w1 = gx / 8, h1 = gy / 10;
				int x = me.getX(), y = me.getY();
				int h2 = h1 / 3;
				int w2 = gx * 3 / 22;
				if (x > 2 && y < h1 * 2 / 3 && x < (2 + w2) && y > (h1 * 2 / 3 - h2))
					flgh = 1 - flgh;
				if (x > 2 && y < h1 * 3 / 3 && x < (2 + w2) && y > (h1 * 3 / 3 - h2))
					flga = 1 - flga;
				if (x > (gx - w1) && y < h1 * 4 / 3 && y > (h1 * 4 / 3 - h2))
					flgb = 1 - flgb;
				if (x > (gx - w1) && y < h1 * 5 / 3 && y > (h1 * 5 / 3 - h2)) {
					// paramMode 2 toggles visibility of the Erbs series instead of cycling flgb1.
					if (paramMode == 0)
						flgb1 = (flgb1 + 1) % 3; // 3状態切替
					else if (paramMode == 1)
						flgb1 = (flgb1 + 1) % 5; // 5状態切替
					else
						flgb21 = 1 - flgb21;
					// State 2 is allowed only for station 585; elsewhere it is skipped back to 0.
					if (pp != 585 && flgb1 == 2)
						flgb1 = 0;
					// States 0 and 1 use an even split. Higher states take the month's ratio, for
					// example October 6.6/(6.6+6.2) ≈ 0.52 direct.
					if (flgb1 < 2) {
						cdir = 0.5;
						cdif = 0.5; // 半々
					} else {
						cdir = dir[MM - 1] / (dir[MM - 1] + dif[MM - 1]);
						cdif = 1.0 - cdir; // 月別の比
					}
				}	
				if (paramMode == 2) {
					if (x > (gx - w1) && y < h1 * 6 / 3 && y > (h1 * 6 / 3 - h2))
						flgb22 = 1 - flgb22;
				}					
				repaint();
			}
		});
		
		pN.setBorder(border1);
		jpMap.setBorder(border1);
		jpC.setBorder(border1);

		// Needs setPos to have loaded at least 586 stations; the resulting item event runs the
		// first disp/readData1 pass.
		jcbRO.setSelectedIndex(585);

		// In applet mode the year and unit controls stay disabled; setEnable keeps them so.
		if (appletMode == 1) {
			jcbYY.setEnabled(false);
			jbMJ.setEnabled(false);
		}

		repaint();

	} // init

	/**
	 * Cycles 0→1→2→0; paintS and mouseP read nNum to filter stations.
	 */
	public void changeNum() {
		nNum = (nNum + 1) % 3;
		jbNum.setText(numOptions[nNum]);
		repaint();
	}

	/**
	 * Only the display changes: k stays in MJ and disp(1) divides by the new unit factor.
	 */
	public void changeUnit() {
		nMJ = 1 - nMJ;
		jbMJ.setText(MJ[nMJ]);
		disp(1);
		repaint();
	}

	/**
	 * Always re-reads the combos and coordinate labels. Mode 0 clears k rows 0 to 4 and their
	 * fields, mode 1 writes k into the table, and any other mode does nothing more.
	 */
	public void disp(int mode) {
		pp = jcbRO.getSelectedIndex();
		YY = Integer.parseInt((String) jcbYY.getSelectedItem());
		MM = Integer.parseInt((String) jcbMM.getSelectedItem());
		DD = Integer.parseInt((String) jcbDD.getSelectedItem());
		lt = lat[pp];
		ln = lon[pp];
		H1 = hei[pp];

		md = nday[MM - 1];
		// Decimal degrees become degrees and decimal minutes, for example 34.4 → 34°24.0'.
		labLAV.setText((int) lt + "°" + s1.format((lt - (int) lt) * 60.) + "'");
		labLOV.setText((int) ln + "°" + s1.format((ln - (int) ln) * 60.) + "'");
		labHV.setText(s1.format(H1) + " m");
		setTitleUpper(0);

		if (mode == 0) { // 表示エリアクリア
			for (int j = 0; j < 5; j++) {
				for (int i = 0; i < 17; i++) {
					k[j][i] = 0.;
					if (i < 16)
						data[j][i].setText("");
					else
						dataL[j].setText("");
				}
			}
		} else if (mode == 1) { // 表示エリア表示
			for (int j = 0; j < 5; j++) {
				// Row 2 is a blank spacer and is neither shown nor summed.
				if (j != 2) { // 選択単位 MJ or kWh で表示
					double sum = 0;
					for (int i = 0; i < 16; i++) {
						// Sunshine hours are shown as stored, with one decimal; radiation rows are
						// divided into the selected unit.
						if (j != 1)
							data[j][i].setText(s2.format(k[j][i] / cc[nMJ]));
						else
							data[j][i].setText(s1.format(k[j][i]));
						sum += k[j][i];
					}
					// The total is recomputed from the 16 slots, so any previously stored value at
					// index 16 is replaced.
					k[j][16] = sum;
					if (j != 1)
						dataL[j].setText(s2.format(k[j][16] / cc[nMJ]));
					else
						dataL[j].setText(s1.format(k[j][16]) + " ");
				}
			}
		}
	}

	/**
	 * With flg 0 draws a solid line. Otherwise splits the line into 7 equal pieces and draws only
	 * the odd ones, which gives 4 dashes and 3 gaps.
	 */
	public void drawLineD(Graphics g, int flg, int x, int y, int xl, int yl) { // 点線かそうでないかを決める共通メソッド
		if (flg == 0)
			g.drawLine(x, y, xl, yl);
		else {
			int np = 7;
			int x1 = x, y1 = y;
			for (int j = 1; j <= np; j++) {
				int x2 = x + (xl - x) * j / np;
				int y2 = y + (yl - y) * j / np;
				if (j % 2 == 1)
					g.drawLine(x1, y1, x2, y2);
				x1 = x2;
				y1 = y2;
			}
		}
	}

	/**
	 * Loads global radiation into k[0] and sunshine into k[1] for the current station and month.
	 */
	public void fileIn() {
		fileIn1();
		fileIn2();
	}

	/**
	 * The file name combines station number pp+1, the fixed year 2011 and the selected month, and
	 * is resolved against the code base. The line for day DD fills k[0].
	 */
	public void fileIn1() { // 所定のデータ(地点_2011_MM.dat)を取り込む
		String fn;
		try {	
				fn = "../sunShineHour2/data/" + (pp+1) + "_" + 2011 + "_" + jcbMM.getSelectedItem() + ".dat";
				System.out.println("fn=" + fn + " ixD=" + DD);
				URL url = new URL(getCodeBase(), fn);		
				InputStreamReader isr =new InputStreamReader(url.openStream());
				br = new BufferedReader(isr);

				for (int j=0; j<31; j++) {
					// The appended comma lets the last field end at a comma like the others.
					String s=br.readLine() + ",";
					// Lines before day DD are skipped; for example, DD=3 parses the third line.
					if (j + 1 < DD) continue;
					// The first field is skipped; the next 17 fields go into k[0][0..16].
					int ixx=s.indexOf(",");
					for (int i=0; i<17; i++) {
						int ixy = s.indexOf(",",ixx + 1);
						String s1 = s.substring(ixx + 1, ixy);
						// A field "x" is stored as -0.000001 rather than 0.
						if (s1.equals("x")) k[0][i] = -0.000001;
						else k[0][i] = Double.parseDouble(s1);
						ixx = ixy;
					}
					break;
				}
				br.close();
			} catch (Exception e) {
				// A missing file, a short line or a bad number zeroes the whole row and closes the
				// stream.
				e.printStackTrace();
				for (int i = 0; i < 17; i++)
					k[0][i] = 0;
				closeBr();
		}
	}
	
	/**
	 * Same line format and day selection as fileIn1, but reads the "h" file into k[1].
	 */
	public void fileIn2() { // 所定のデータ(地点_2011_MMh.dat)を取り込む
		String fn;		
		try {	
			fn = "../sunShineHour2/data/" + (pp+1) + "_" + 2011 + "_" + jcbMM.getSelectedItem() + "h.dat";
		
			System.out.println("fn=" + fn);
			URL url = new URL(getCodeBase(), fn);
			InputStreamReader isr =new InputStreamReader(url.openStream());
			br = new BufferedReader(isr);

			for (int j=0; j<31; j++) {
				String s=br.readLine() + ",";
				if (j + 1 < DD) continue;
				int ixx=s.indexOf(",");
				for (int i=0; i<17; i++) {
					int ixy = s.indexOf(",",ixx + 1);
					String s1 = s.substring(ixx + 1, ixy);
					if (s1.equals("x")) k[1][i] = -0.000001;
					else k[1][i] = Double.parseDouble(s1);
					ixx = ixy;
				}
				break;
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
			for (int i = 0; i < 17; i++)
				k[1][i] = 0;
			closeBr();
		}
}
	
	/**
	 * Errors raised while closing are ignored.
	 */
	public void closeBr() { // 読取り途中の例外でもストリームを閉じる
		try {
			if (br != null)
				br.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Map painting; on the first call it also loads the map image and sets the start date.
	 */
	public void paintS(Graphics g) { // 画面サイズ変更にもこのメソッド内で対応
		double loa1, loa2;
		if (startF == 0) {
			setInit();
			GregorianCalendar cal = new GregorianCalendar();
			int y = cal.get(GregorianCalendar.YEAR);
			w3[0] = y;
			int m = cal.get(GregorianCalendar.MONTH) + 1;
			w3[1] = m;
			int d = cal.get(GregorianCalendar.DAY_OF_MONTH);
			w3[2] = d;
			System.out.println(w3[0] + "/" + w3[1] + "/" + w3[2]);
			// The application starts from yesterday: 1 March 2024 becomes 29 Feb 2024 by the
			// year%4 rule, and 1 Jan becomes 31 Dec of the previous year.
			if (appletMode == 0) { // Javaアプリの場合は前日の日付とする
				if (d == 1) {
					if (m == 1) {
						m = 12;
						y--;
					} else
						m--;
					d = nday[m - 1];
					if (m == 2 && y % 4 == 0)
						d = 29;
				} else
					d--;
				// Each setSelectedItem fires lR, so the table is recomputed before the fetch
				// thread starts.
				jcbYY.setSelectedItem("" + y);
				YY = y;
				jcbMM.setSelectedItem("" + m);
				jcbDD.setSelectedItem("" + d);
				th = new Thread(self);
				th.start();
			} else {
				// The applet fixes 2011-10-01; readDataHP then loads local files only when the
				// station is 585.
				YY = 2011;
				jcbMM.setSelectedItem("10");
				jcbDD.setSelectedItem("1");
				readDataHP();
			}
		}

		// The image is stretched to the panel, which is why convAtoS1 scales the calibration
		// points by w/w_img and Height/h_img.
		if (jp1 != null) {
			g.drawImage(jp1, 0, 0, w, Height, this);
			g.setColor(Color.ORANGE);
			g.drawRect(0, 0, w - 1, Height - 1);
		}

		// 地点の描画

		int x, y, i;
		loa1 = (lo1 - dl) * Math.PI / 180.;
		loa2 = (lo2 + dl) * Math.PI / 180.;

		int[] ix;

		// The selected station is drawn in red before the filter checks, so it stays visible even
		// when filtered out.
		for (i = 0; i < NP; i++) {
			ix = convAtoS1(lon[i] * Math.PI / 180., lat[i] * Math.PI / 180.);
			x = ix[0];
			y = ix[1];
			if (i == pp) {
				g.setColor(Color.RED);

				g.fillRect(x - 1, y - 1, 2, 2);
				g.drawOval(x - 5, y - 5, 10, 10);

			}
			if (nNum == 1) { // 気象官署だけ表示
				// Keeps only station numbers in the 47000–47999 range.
				if (posno[i] / 1000 != 47) {
					continue;
				}
			}
			if (nNum == 2) { // 都道府県庁だけ表示
				if (ken[i] == 0)
					continue;
			}
			g.setColor(Color.BLUE);

			g.fillRect(x - 1, y - 1, 2, 2);
		}

		// The click marker and its readout appear only when the clicked longitude lies within
		// lo1-dl..lo2+dl.
		if (mps[0] > 0) {
			if (mlo > loa1 && mlo < loa2) {
				ix = convAtoS1(mlo, mla);
				x = ix[0];
				y = ix[1];
				g.setColor(Color.GRAY);
				g.drawLine(x - 3, y, x + 3, y);
				g.drawLine(x, y - 3, x, y + 3);
				drawCLL(g, new double[] { mlo, mla });
			}
		}
	}

	/**
	 * Mode 0 first parses the table's first two rows into k; any other mode keeps k as loaded.
	 * Then it fills rows 4 and 3 with the tilted results, displays and repaints.
	 */
	public void readData1(int mode) {		
		if (mode == 0) {
			for (int j = 0; j < 2; j++) {
				for (int i = 0; i < 17; i++) {
					try {
						// The table has 16 columns, so i=16 throws and sets that total to 0;
						// disp(1) recomputes the totals afterwards.
						k[j][i] = Double.parseDouble(data[j][i].getText());
						// A value typed in kWh is stored as MJ.
						if (j == 0 && nMJ == 1)
							k[j][i] = k[j][i] * 3.6;
					} catch (Exception e) {
						k[j][i] = 0;
					}
				}
			}
		}
		// METPV runs first and Erbs second, so flgb1 ends at 3 and av10 holds the Erbs result
		// afterwards.
		flgb1 = 4; // METPV-3
		calc();
		for (int i = 0; i < 16; i++) {
			// calc leaves av10 in kWh; ×3.6 stores MJ like the other rows of k.
			k[4][i] = av10[i] * 3.6;
		}
		flgb1 = 3; // Erbs
		calc();
		for (int i = 0; i < 16; i++) {
			k[3][i] = av10[i] * 3.6;

		}
		disp(1);
		repaint();
	}

	/**
	 * In the application, starts the background fetch. In the applet, only station 585 from
	 * October onward has local files; otherwise it shows a message.
	 */
	public void readDataHP() {
		if (appletMode == 0) {
			th = new Thread(self);
			th.start();
		} else {
			if (pp == 585 && MM >= 10) {
				// Controls are disabled while loading and re-enabled afterwards.
				setEnable(false);
				this.fileIn();
				this.disp(1);
				// Mode 1 keeps the rows just loaded instead of re-reading the table fields.
				this.readData1(1);
				repaint();
				setEnable(true);
			} else {
			JOptionPane.showMessageDialog(self, "日射量データ 取得不可", "message", JOptionPane.PLAIN_MESSAGE);
			}
		}
	}

	/**
	 * Background fetch of day DD for the selected station, keyed by its posno block number.
	 * Controls are disabled for the duration, and the result is shown with disp(1) and
	 * readData1(1).
	 */
	public void run() {
		int n = posno[pp];
		URL url;
		InputStreamReader isr;
		String surl;
		String s3;

		int dxx, dxy, dyx, dyy;
		setEnable(false);
		setTitleUpper(0);
		// Clears the table and k before fetching, so a failed fetch leaves zeros.
		disp(0);
		try {

			// The loop body runs once, for day DD (dd = DD - 1).
			for (int dd = DD - 1; dd < DD; dd++) {
				surl = "http://www.data.jma.go.jp/obd/stats/etrn/view/hourly_s1.php"
						+ "?prec_no=67&prec_ch=%E5%BA%83%E5%B3%B6%E7%9C%8C" + "&block_no=" + n
						+ "&block_ch=%E5%BA%83%E5%B3%B6" + "&year=" + YY + "&month=" + MM + "&day=" + (dd + 1)
						+ "&elm=hourly";
				url = new URL(surl);
				// Both input rows are zeroed, so cells that are not parsed stay 0.
				for (int i = 0; i < 17; i++)
					k[0][i] = k[1][i] = 0;

				isr = new InputStreamReader(url.openStream());
				br = new BufferedReader(isr);

				// Skips to the header line containing "MJ/", then one more line; the data rows
				// follow.
				while (true) {
					s3 = br.readLine();
					if (s3 == null)
						break;
					if (s3.indexOf("MJ/") > 0) {
						br.readLine();
						break;
					}
				}
				for (int j = 0; j < 20; j++) {
					int dxxx = -1;
					dxx = 0;
					s3 = br.readLine();
					if (j < 4)
						continue;
					// Finds the tenth "/td"; the text between the next '>' and '<' is the sunshine
					// cell.
					for (int i = 0; i < 10; i++) {
						dxx = s3.indexOf("/td", dxxx + 1);
						dxxx = dxx;
					}
					dxx = s3.indexOf(">", dxx + 5);
					dxy = s3.indexOf("<", dxx + 1);
					// An empty cell gives 0 and unparsable text gives -0.000001.
					if (dxy - dxx > 1) {
						try {
							k[1][j - 4] = Double.parseDouble(s3.substring(dxx + 1, dxy));
						} catch (Exception e) {
							k[1][j - 4] = -0.000001;
						}
					} else
						k[1][j - 4] = 0.;

					// The cell after the sunshine cell holds global radiation, read the same way.
					dyx = s3.indexOf("/td", dxx + 1);
					dyx = dyx + 5;
					dyx = s3.indexOf(">", dyx);
					dyy = s3.indexOf("<", dyx + 1);
					if (dyy - dyx > 1) {
						try {
							k[0][j - 4] = Double.parseDouble(s3.substring(dyx + 1, dyy));
							// The applet rounds to 0.01 kWh and stores MJ, for example 1.23 MJ →
							// 34.17 → 34 → 1.224 MJ.
							if (appletMode == 1)
								k[0][j - 4] = Math.round(k[0][j - 4] * 100 / 3.6) * 3.6 / 100;
						} catch (Exception e) {
							k[0][j - 4] = -0.000001;
						}
					} else
						k[0][j - 4] = 0.;
				}
				// Each day's stream is closed, then a 10 ms pause follows before the next day.
				br.close();
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		} catch (Exception ex) {
			// On failure the stream is closed, a beep and a message follow, and the display below
			// still refreshes with whatever k holds.
			closeBr();
			Toolkit.getDefaultToolkit().beep();
			JOptionPane.showMessageDialog(self, "日射量データ 取得不可", "message", JOptionPane.PLAIN_MESSAGE);
		}
		// Shows the fetched inputs, computes the Erbs and METPV rows without re-reading fields,
		// then re-enables controls.
		disp(1);
		readData1(1);
		repaint();
		setEnable(true);
	}

	/**
	 * Gray one-pixel border with the given text color.
	 */
	public void setBF1(JLabel label, Color c) {
		label.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
		label.setForeground(c);
	}

	public void setBF2(JLabel label) {
		label.setBorder(BorderFactory.createLineBorder(Color.RED, 2));
	}

	public void setBF3(JLabel label) {
		label.setBorder(BorderFactory.createLineBorder(Color.BLUE, 2));
	}

	/**
	 * Green border and opaque background with the given text and background colors, used for the
	 * dialog's summary labels.
	 */
	public void setBF4(JLabel label, Color c1, Color c2) {
		label.setBorder(BorderFactory.createLineBorder(Color.GREEN, 1));
		label.setForeground(c1);
		label.setOpaque(true);
		label.setBackground(c2);
	}

	/**
	 * Enables or disables every input control; in applet mode the year combo and unit button stay
	 * disabled whatever b is.
	 */
	public void setEnable(boolean b) {
		jcbRO.setEnabled(b);
		jcbYY.setEnabled(b);
		if (appletMode == 1)
			jcbYY.setEnabled(false);
		jbNum.setEnabled(b);
		jcbMM.setEnabled(b);
		jcbDD.setEnabled(b);
		jbMJ.setEnabled(b);
		if (appletMode == 1)
			jbMJ.setEnabled(false);
		jbGo.setEnabled(b);
		jbClear.setEnabled(b);
		jbHP.setEnabled(b);
		jpMap.setEnabled(b);
	}

	/**
	 * Each line holds station number, block number, name, latitude degrees and tenths of minutes,
	 * longitude degrees and tenths of minutes, and height in tenths of a metre.
	 */
	public void setPos() {
		String s1, sa = "";
		try {
			BufferedReader br;
			// The application reads a path relative to the working directory; the applet resolves
			// the same path against its code base.
			if (appletMode == 0) {
				File ff = new File("../sunShine2/data/kishouP2.dat");
				FileReader fr = new FileReader(ff);
				br = new BufferedReader(fr);				
			}else{
				URL url = new URL(getCodeBase(), "../sunShine2/data/kishouP2.dat");
				InputStreamReader isr =new InputStreamReader(url.openStream());
				br = new BufferedReader(isr);
			}	
			int ix, ix1, ix2, ix3, ix4, ix5, ix6;
			for (int i = 0; i < NP; i++) {
				s1 = br.readLine();
				ix = s1.indexOf(",");
				ix1 = s1.indexOf(",", ix + 1);
				ix2 = s1.indexOf(",", ix1 + 1);
				// Fields are located by successive commas, and each number is trimmed before
				// parsing.
				int rn = Integer.parseInt(s1.substring(0, ix).trim());
				rno[i] = rn;
				// A station number outside 1..NP throws here and stops the load.
				hint[rn - 1] = i;
				posno[i] = Integer.parseInt(s1.substring(ix + 1, ix1).trim());
				String nam = s1.substring(ix1 + 1, ix2).trim(); // NAME
				aM[i] = nam;
				jcbRO.addItem((i + 1) + ":  " + nam);
				// A name shorter than three characters throws here and stops loading the remaining
				// lines.
				String sb = nam.substring(0, 3);
				// Marks only the first row of each run, so rows with the same prefix must be
				// consecutive.
				if (!sb.equals(sa)) {
					ken[i] = 1;
					sa = sb;
				}
				ix3 = s1.indexOf(",", ix2 + 1);
				ix4 = s1.indexOf(",", ix3 + 1);
				// Tenths of minutes divided by 600 give degrees, for example 34 and 234 → 34.39°.
				lt = Integer.parseInt(s1.substring(ix2 + 1, ix3).trim())
						+ Integer.parseInt(s1.substring(ix3 + 1, ix4).trim()) / 600.;
				lat[i] = lt;
				ix5 = s1.indexOf(",", ix4 + 1);
				ix6 = s1.indexOf(",", ix5 + 1);
				ln = Integer.parseInt(s1.substring(ix4 + 1, ix5).trim())
						+ Integer.parseInt(s1.substring(ix5 + 1, ix6).trim()) / 600.;
				lon[i] = ln;

				// For example, 35 → 3.5 m.
				H1 = Integer.parseInt(s1.substring(ix6 + 1).trim()) / 10.;
				hei[i] = H1;
			} // for
			br.close();
		} catch (Exception e) {
			// Any error stops loading; later stations keep zero coordinates and get no combo
			// entry.
			e.printStackTrace();
		}
	}

	/**
	 * Fills the header row with its caption, the hours 4 to 19 and the total mark.
	 */
	public void setTitleUpper(int stacY) {
		yL[0].setText("時台");
		for (int i = 5; i < 21; i++)
			yL[i - 4].setText((i - 1) + " ");
		yL[17].setText("Σ ");
	}

	/**
	 * Fills av10 with tilted-plane radiation per slot (kWh) from k[0] and k[1], using the model
	 * chosen by flgb1.
	 */
	public void calc() {

		// dv is the day of the year, with 0.5 added for midday.
		double dv = getJd(MM, DD); // MM月DD日の通日
		// The horizontal pass runs with tilt and azimuth 0. Restoring sang0 afterwards means that
		// if tfR fails to parse, the previous roof values are used.
		double[] sang0 = sang.clone(); // 読めない時は前回の屋根傾斜,方位
		sang[0] = sang[1] = 0;

		// ha depends only on the day and time, not on sang, so both calls produce the same table.
		ha = calc(dv); // 水平面用データ

		av0 = calcCos(); // 水平面の入射係数
		sang = sang0;

		// Overwrites sang with the tfR values when they parse.
		getShadowData();

		ha = calc(dv); // 斜面用データ
		av1 = calcCos(); // 斜面の入射係数


		// The total is reset here because the loop adds into it.
		av10[16] = 0.;

		for (int i = 0; i < 16; i++) {

			// Converts MJ to kWh.
			double hk = k[0][i] / 3.6; // 全天日射量(kWh/m2)
			// Clearness index: measured value over 1.367/es² × sin(altitude) at the slot's
			// midpoint sample.
			double hkk = hk / (1.367 / es / es * Math.sin(ha[i * 10 + 5][0] * Math.PI / 180.)); // 晴天指数

			// Negative ratios, from the sun below the horizon or "x" markers, are clamped to 0.
			if (hkk < 0) hkk = 0;

			double rt = 0.; // 散乱日射の割合
			// Erbs piecewise fit: linear up to 0.22, a quartic up to 0.8, then constant 0.165. For
			// example, 0.5 gives about 0.661.
			if (flgb1 == 3) { // Erbsの式
				rt = 1.0 - 0.09 * hkk;
				if (hkk > 0.22)	rt = 0.95110 - 0.1604 * hkk + 4.388 * hkk * hkk - 16.638*hkk*hkk*hkk + 12.366*hkk*hkk*hkk*hkk ;
				if (hkk > 0.8)	rt = 0.165;	
			} else {
				// Otherwise uses the sunshine-indexed table with this slot's sunshine hours and
				// midpoint altitude.
				rt = calcHdH(hkk, k[1][i],ha[i*10+5][0], MM);
			}
		
			double hkd = hk * rt; // 散乱日射量

			double ad0a = (hk - hkd); // 直達日射量
			double adk = 0.;
			// Direct radiation is scaled by tilted/horizontal incidence. It is left at 0 when the
			// horizontal factor is ≤ 0.01 and capped at ten times the horizontal direct value.
			if (av0[i] > 0.01)	adk = ad0a * av1[i] / av0[i];
			if (adk > ad0a * 10) adk = ad0a * 10;
					
			// Ground reflection with albedo 0.2 and view factor (1 - cos tilt)/2. For example, a
			// tilt of 28.8° gives about 0.0124 of the global value.
			double ad2k = (hk) * alb * (1. - Math.cos(sang[0] * Math.PI / 180.)) / 2.; // 地面反射分
			// Isotropic sky diffuse with view factor (1 + cos tilt)/2, about 0.938 for 28.8°.
			double add = hkd * (1. + Math.cos(sang[0] * Math.PI / 180.)) / 2.; // 散乱分
		
			av10[i] = adk + ad2k + add;
			av10[16] += av10[i];
		}
	}

	/**
	 * Runs calcB for the day, then samples altitude and azimuth at 4.0, 4.1, …, 20.0 h.
	 */
	public double[][] calc(double dv) {

		double[][] ha = new double[nnt][2];
		calcB(dv);
		double tm = 4;
		double dt = 0.1;
		for (int i = 0; i < nnt; i++) {
			tm = 4 + dt * i;
			calc(dv, tm);
			ha[i][0] = H;
			ha[i][1] = A;
		}
		return ha;
	}

	public void calc(double dv, double tm) {
		double sl, sl1, p;

		// tm is clock time in hours; adding the longitude offset from lo0 and the equation of time
		// gives solar time.
		l = tm;

		L = l + (ln - lo0) / 15. + ee;
		// For example, ln=135, ee=0 and tm=12 give L=12 and tau=0, which is solar noon.
		tau = (15. * (L) - 180.);
		// l=時刻 ln=経度 tau=時角

		sl = lt * Math.PI / 180.;
		sl1 = del * Math.PI / 180.;
		p = tau * Math.PI / 180.;
		H = Math.asin(Math.sin(sl) * Math.sin(sl1) + Math.cos(sl) * Math.cos(sl1) * Math.cos(p));
		// 太陽高度h

		A = Math.atan2(Math.cos(sl1) * Math.sin(p) / Math.cos(H),
				(Math.sin(H) * Math.sin(sl) - Math.sin(sl1)) / Math.cos(H) / Math.cos(sl)) + Math.PI; // 方位A

		// asin and atan2 work in radians; adding π moves the azimuth into (0, 2π] before both
		// values are converted to degrees.
		H = H * 180. / Math.PI;
		A = A * 180. / Math.PI;

	}

	/**
	 * Evaluates Fourier series in the year fraction for declination (deg), equation of time (h)
	 * and distance factor es. Sunrise and sunset come from the hour angle acos(-tan δ·tan φ).
	 */
	public void calcB(double dv) { // 赤緯、均時差、日の出・日の入り時刻

		// x is dv as a fraction of a full circle over a 365-day year.
		double x = 2. * Math.PI / 365 * dv;
		del = 0.33281 - 22.984 * Math.cos(x) - 0.34990 * Math.cos(2 * x) - 0.13980 * Math.cos(3 * x) + 3.78720
				* Math.sin(x) + 0.03250 * Math.sin(2 * x) + 0.07187 * Math.sin(3 * x);

		ee = 0.0072 * Math.cos(x) - 0.0528 * Math.cos(2 * x) - 0.0012 * Math.cos(3 * x) - 0.1229 * Math.sin(x)
				- 0.1565 * Math.sin(2 * x) - 0.0041 * Math.sin(3 * x);

		es = 1 / Math.sqrt(1.00011 + 0.034221 * Math.cos(x) + 0.00128 * Math.sin(x) + 0.000719 * Math.cos(2 * x)
				+ 0.000077 * Math.sin(2 * x));
		double sl1 = lt * Math.PI / 180;
		// For example, δ=0 gives a hour angle of 90°, so solar times 6 and 18, which become clock
		// times 6.0 and 18.0 at ln=135 with ee=0.
		double x1 = -Math.tan(del * Math.PI / 180) * Math.tan(sl1);
		double ha = Math.acos(x1) * 180 / Math.PI;
		L = (-ha + 180) / 15.;
		tsta = L - (ln - lo0) / 15. - ee;
		L = (ha + 180) / 15.;
		tend = L - (ln - lo0) / 15. - ee;
		tmid = (tsta + tend) / 2.;
	}

	/**
	 * Incidence cosine for every sample of ha on the plane given by sang, stored in av. Slot
	 * midpoints (i%10 == 5) are copied into the result, with their sum at index 16.
	 */
	public double[] calcCos() {

		double[] av2 = new double[17];
		double rK = 0;
		double siS = Math.sin(sang[0] * Math.PI / 180.);
		double csS = Math.cos(sang[0] * Math.PI / 180.);
		double sa, Ta;
		double a1;
		av2[16] = 0.;
		for (int i = 0; i < nnt; i++) {
			sa = ha[i][0] * Math.PI / 180.;
			// Ta is the sun's azimuth measured relative to the roof's azimuth.
			Ta = (180 - ha[i][1] + sang[1]) * Math.PI / 180.;
			// Reduces to sin(tilt)·cos(altitude)·cos(Ta) + cos(tilt)·sin(altitude), since rK is 0.
			// At zero tilt this is sin(altitude).
			a1 = -rK * (Math.cos(sa) * Math.sin(Ta)) // x成分			
					- siS * (-Math.cos(sa) * Math.cos(Ta)) // y成分				
					- csS * (-Math.sin(sa)); // z成分			
			double tl = 4 + 0.1 * i;
			// tl is the sample's clock time; samples at or outside sunrise and sunset get 0.
			if (tl <= tsta || tl >= tend)
				a1 = 0; // 日の出前・日の入り後
			if (a1 < 0)
				a1 = 0; // 直達はcoscutoff
			av[i] = a1;
			if (i % 10 == 5) {
				av2[i / 10] = a1;
				av2[16] = av2[16] + a1;
			}
		}
		return av2;
	}

	/**
	 * Diffuse fraction from a cubic in clearness kK plus terms in kK·altitude and altitude
	 * (degrees), with the coefficient row chosen by sunshine hours hh, then clamped to 0..1.
	 */
	public double calcHdH(double kK, double hh, double srh, int mm) { // 散乱日射の割合(日照時間別の係数表)

		double a[][] = { 
				{0.99170, 0.18780, -1.13160, 1.18800, 0.00060, -0.00010},
				{0.93870, -0.66140, 3.19380, -4.02010, 0.00110, -0.00030},
				{0.82070, -0.60430, 3.73380, -4.75050, 0.00550, -0.00220},
				{0.96390, -1.63210, 5.33200, -5.45630, 0.01170, -0.00530},
				{0.34800, 3.24020, -7.85670, 5.86180, 0.01230, -0.00600},
				{-0.20160, 7.02250, -16.85400, 12.68070, 0.00630, -0.00370},
				{0.27910, 4.39460, -12.39140, 9.91320, -0.00040, -0.00010},
				{-1.02210, 12.26430, -28.24300, 20.17530,-0.00880, 0.00460},
				{-1.24220, 13.07720, -28.78190, 19.48760, -0.01280, 0.00750},
				{-1.94630, 16.14480, -32.84740, 20.73440, -0.01600, 0.01010},
				{-2.96930, 20.85580, -40.03290, 23.92660, -0.01890, 0.01320}};

		
		// Rounds sunshine to the nearest tenth of an hour, for example 0.46 h → row 5. The 11 rows
		// cover 0.0 to 1.0 h.
		int gi = (int) (hh * 10 + 0.5); // 日照時間0.1h刻みの行番号

		double hk1 = 0; // 月による補正

		// Rows 0 and 1 get no monthly term. For rows 2 to 5, mm=6 and hh=0.3 give sin(π/2)·0.1·0.2
		// - 0.01 = 0.01.
		if (gi >= 2) {
			if (gi < 6)	hk1 = Math.sin(2 * Math.PI * (mm - 3) / 12) * 0.1 * (hh - 0.1) - 0.01;
			else		hk1 = Math.sin(2 * Math.PI * (mm - 2) / 12) * 0.04 - 0.01;
		}

		// Example with row 0: kK=0 and altitude 0 leave just 0.9917 plus hk1.
		double kKs = a[gi][0] + a[gi][1] * kK + a[gi][2] * (kK * kK) + a[gi][3] * (kK * kK * kK) + a[gi][4] * kK * srh + a[gi][5] * srh
				+ hk1;
						
		if (kKs < 0) kKs = 0;
		if (kKs > 1) kKs = 1;
		return kKs;
	}

		
	/**
	 * For example, (3, 1) → 0.5 + 31 + 28 = 59.5; February always counts as 28 days here.
	 */
	public double getJd(int m, int d) { // 年初からの通日
		double y = 0.5;
		for (int i = 0; i < m - 1; i++)
			y += nday[i];
		y += d - 1;
		return y;
	}

	/**
	 * Returns 0 when tfR parses and -1 otherwise, in which case sang keeps its previous values.
	 */
	public int getShadowData() { // 屋根傾斜,方位の読み取り
		int stt = 0;
		try {
			sang = getShadowData1(tfR, 2);
			
		} catch (Exception e) {
			System.out.println("illegal data");
			stt = -1;
		}
		return stt;
	}

	public double[] getShadowData1(JTextField tf, int n1) {
		return getShadowData2(tf.getText(), n1);
	}

	/**
	 * Parses n1 comma-separated numbers, for example "28.8, 25" → {28.8, 25.0}. Fewer fields or
	 * bad text throw to the caller.
	 */
	public double[] getShadowData2(String text, int n1) {// n1 データ数
		double y[] = new double[n1];
		int i1 = -1, i2;
		String sb, s1 = text + ",";
		for (int i = 0; i < n1; i++) {
			i2 = s1.indexOf(",", i1 + 1);
			sb = s1.substring(i1 + 1, i2).trim();
			y[i] = Double.parseDouble(sb);
			i1 = i2;
		}
		return y;
	}

	/**
	 * Splits |r| (radians) into degrees, minutes and rounded seconds, for example 0.5° → "0",
	 * "30", "0".
	 */
	public String[] convAng(double r) { // 角度→度分秒ＳＴＲ
		int ii[] = new int[3];
		String s1[] = new String[3];
		double r2;
		r2 = Math.abs(r) * 180 / Math.PI;
		ii[0] = (int) r2;
		ii[1] = (int) ((r2 - ii[0]) * 60);
		ii[2] = (int) Math.round(((r2 - ii[0]) * 60 - ii[1]) * 60);
		// Seconds that round up to 60 carry into minutes, and 60 minutes carry into degrees.
		if (ii[2] == 60) {
			ii[1]++;
			ii[2] = 0;
		}
		if (ii[1] == 60) {
			ii[0]++;
			ii[1] = 0;
		}
		for (int i = 0; i < 3; i++)
			s1[i] = "" + ii[i];
		// The minus sign goes on the degrees string only, and only for a nonzero negative angle.
		if (ii[0] + ii[1] + ii[2] > 0 && r < 0)
			s1[0] = "-" + s1[0];
		return s1;
	}

	/**
	 * Bilinear mapping between the four scaled image corners: latitude sets the height, and
	 * longitude interpolates between the slanted left and right edges at that height.
	 */
	public int[] convAtoS1(double lo, double la) {
		// 座標変換　経度緯度→画面座標
		int[] xy = new int[2];
		if (w_img * h_img == 0)
			return xy;
		int m1x1 = m1x * w / w_img;
		int m1y1 = m1y * Height / h_img;
		int m2x1 = m2x * w / w_img;
		int m3x1 = m3x * w / w_img;
		int m3y1 = m3y * Height / h_img;
		int m4x1 = m4x * w / w_img;
		if (mn != 1) {
			// For example, with the panel at image size, latitude 37.5 gives b1=0.5 and y=248.
			// Longitude 137.5 then lies between xs=52.5 and xe=402.5, so x=227.
			double b1 = (la * 180. / Math.PI - la1) / (la2 - la1);
			xy[1] = (int) (m1y1 - (m1y1 - m3y1) * b1);
			double xs = m1x1 + (m4x1 - m1x1) * b1;
			double xe = m2x1 + (m3x1 - m2x1) * b1;
			double a1 = (lo * 180. / Math.PI - lo1) / (lo2 - lo1);
			xy[0] = (int) (xs + (xe - xs) * a1);
		}
		return xy;
	}

	/**
	 * Inverse of convAtoS1; returns zeros before the image size is known.
	 */
	public double[] convS1toA(int[] sc) { // 座標変換 画面座標→経度緯度
		double[] lola = new double[2];
		if (w_img * h_img == 0)
			return lola;
		int m1x1 = m1x * w / w_img;
		int m1y1 = m1y * Height / h_img;
		int m2x1 = m2x * w / w_img;
		int m3x1 = m3x * w / w_img;
		int m3y1 = m3y * Height / h_img;
		int m4x1 = m4x * w / w_img;
		if (mn != 1) {

			// Latitude is linear in y between the bottom and top corner rows; the same fraction
			// then fixes the left and right edges for the longitude interpolation.
			double b1 = (la1 + (la2 - la1) * (sc[1] - m1y1) * 1.0 / (m3y1 - m1y1));
			lola[1] = b1 * Math.PI / 180.;
			b1 = ((sc[1] - m1y1) * 1.0 / (m3y1 - m1y1));
			double xs = m1x1 + (m4x1 - m1x1) * b1;
			double xe = m2x1 + (m3x1 - m2x1) * b1;
			double a1 = (sc[0] - xs) / (xe - xs);
			double lo = lo1 + (lo2 - lo1) * a1;
			lola[0] = lo * Math.PI / 180.;
		}
		return lola;
	}

	/**
	 * Blanks the strip along the bottom edge; given a point, writes θ (longitude) and φ (latitude)
	 * in degrees, minutes and seconds, and null just clears.
	 */
	public void drawCLL(Graphics g, double[] tp) {
		String[] th;
		g.setColor(jpMap.getBackground());
		g.fillRect(2, Height - 15, w - 5, 13);
		if (tp == null)
			return;
		g.setColor(Color.BLUE);
		th = convAng(tp[0]);
		g.drawString("θ=" + th[0] + "°" + th[1] + "'" + th[2] + "\"", 2, Height - 3); // 原点位置
		th = convAng(tp[1]);
		g.drawString("φ=" + th[0] + "°" + th[1] + "'" + th[2] + "\"", w / 2, Height - 3); // 原点位置
	}

	/**
	 * flg 0 updates the coordinate readout as the mouse moves; flg 1 selects the nearest station
	 * and stores the click.
	 */
	public void mouseP(MouseEvent me, int flg) {
		int[] sc = new int[2];
		sc[0] = me.getX();
		sc[1] = me.getY(); // 2Dスクリーン座標	

		double[] lola = convS1toA(sc);
		if (flg == 0) {
			// Draws straight onto the panel outside paint, so the next repaint erases it.
			Graphics g = jpMap.getGraphics();
			if (sc[0] > 1 && sc[0] < w - 2 && sc[1] > 1 && sc[1] < Height - 2)				drawCLL(g, lola);
			else				drawCLL(g, null);
			g.dispose();
		} else {
			mlo = lola[0];
			mla = lola[1];
			double mlom = mlo * 180. / Math.PI, mlam = mla * 180. / Math.PI;
			// Nearest is measured by squared differences in degrees, without latitude scaling; if
			// every station is filtered out, index 0 is chosen.
			double dm = 10000, x1, y1, dm1;
			int nearest = 0;
			for (int i = 0; i < NP; i++) {
				if (nNum == 1) { // 気象官署だけが対象
					if (posno[i] / 1000 != 47) {
						continue;
					}
				}
				if (nNum == 2) { // 都道府県だけ対象
					if (ken[i] == 0)
						continue;
				}

				x1 = (lon[i] - mlom) * (lon[i] - mlom);
				y1 = (lat[i] - mlam) * (lat[i] - mlam);
				dm1 = x1 + y1;
				if (dm1 < dm) {
					dm = dm1;
					nearest = i;
				}
			}
			// Fires lR, which recomputes for the new station.
			jcbRO.setSelectedIndex(nearest);
			for (int i = 0; i < 2; i++)				mps[i] = sc[i];

			repaint();

		}
	}

	/**
	 * startF is set first, so a failed image load is not retried. jp1 then stays null and w_img
	 * stays 0, which disables the conversions.
	 */
	public void setInit() {
		startF = 1;

		try {
			if (appletMode == 1)
				jp1 = ImageIO.read(new URL(getDocumentBase(),"img/map_japan1a.gif"));
			else
				jp1 = ImageIO.read(new File("../../img/map_japan1a.gif"));
			w_img = jp1.getWidth(this);
			h_img = jp1.getHeight(this);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chart of the four hourly series from k on a shared scale, with legend boxes that the mouse
	 * handler toggles.
	 */
	public void paintC(Graphics g, int w1, int h1) {
		Color cR = Color.RED, cO = Color.ORANGE, cB = Color.BLUE, cG = Color.GREEN;
		Color cBK = Color.BLACK;

		int w3 = w1 / 8, h3 = h1 / 10;
		int x1 = w3, y1 = h1 - h3;
		int x2 = 0, y2 = 0;
		for (int i = 0; i < 16; i++) { // y軸方向
			// 16 gridlines at i/16 of the height, labelled i/10, so a value v sits at v·0.625 of
			// the height; for example, 0.8 kWh is at mid-height.
			int y0 = y1 - (h1 - 2 * h3) * i / 16;
			g.setColor(new Color(0xcccccc));
			if (i % 5 == 0)
				g.setColor(Color.GRAY);
			g.drawLine(x1, y0, w1 - w3, y0);
			if (i == 10)
				g.setColor(Color.BLACK);
			g.drawLine(x1, y0, w1 - w3, y0);

			g.setColor(cR);
			g.drawString(s1.format((double) i / 10), w3 * 2 / 3, y0 + 5);
		}
		// 18 vertical lines over 17 intervals; slot i is plotted at (i+1)/17, on the line labelled
		// 4+i.
		for (int i = 4; i <= 21; i++) { // x軸方向
			int x0 = w3 + (w1 - 2 * w3) * (i - 4) / 17;
			g.setColor(new Color(0xcccccc));
			if (i % 6 == 1)
				g.setColor(Color.GRAY);
			g.drawLine(x0, y1, x0, h3);
			g.setColor(Color.BLACK);
			if (i > 4 && i < 21)
				g.drawString("" + (i - 1), x0 - 5, h1 - h3 / 2);
		}
		g.setColor(cBK); // x,y軸
		
			g.drawRect(w3, h3, w1 - 2 * w3, h1 - 2 * h3);
	
		g.setColor(cR);
		int x[] = new int[2];
		for (int i = 0; i < 16; i++) {
			if (flga == 0)
				break;
			x[1] = w3 + (w1 - 2 * w3) * (i + 1) / 17;
			// Stored MJ is divided by 3.6 to plot kWh; 1.6 kWh reaches the top of the plot.
			x[0] = y1 - (int) ((h1 - 2 * h3) * k[0][i] / 3.6 * 0.625 + 0.5);
			
			g.drawRect(x[1] - 2, x[0] - 2, 5, 5);
		
			if (appletMode == 0)
				g.drawString(s2.format(k[0][i] / 3.6), x[1] - 10, h3 - 2);		
			if (i > 0)	g.drawLine(x2, y2, x[1], x[0]);	
			x2 = x[1];
			y2 = x[0];
		}

		g.setColor(cO); // 日照時間data
		for (int i = 0; i < 16; i++) {
			if (flgh == 0)
				break;
			x[1] = w3 + (w1 - 2 * w3) * (i + 1) / 17;
			// Sunshine hours use the same 0.625 factor, so 1.0 h lines up with the 1.0 gridline.
			x[0] = y1 - (int) ((h1 - 2 * h3) * k[1][i] * 0.625 + 0.5);
			g.drawRect(x[1] - 2, x[0] - 2, 5, 5);
			if (appletMode == 0)
				g.drawString(s1.format(k[1][i]), x[1] - 10, h3 * 2 / 3 - 2);
			
			if (i > 0)
				g.drawLine(x2, y2, x[1], x[0]);
			x2 = x[1];
			y2 = x[0];
		}
		g.setColor(cBK); 

		for (int i = 0; i < 16; i++) {
			if (flgb21 == 0)
				break;
			x[1] = w3 + (w1 - 2 * w3) * (i + 1) / 17;
			// Erbs row, stored in MJ and plotted in kWh.
			x[0] = y1 - (int) ((h1 - 2 * h3) * k[3][i] / 3.6 * 0.625 + 0.5);
			
			g.drawRect(x[1] - 2, x[0] - 2, 5, 5);
			if (appletMode == 0)
				g.drawString(s2.format(k[3][i] / 3.6), x[1] - 10, h3 * 5 / 3);
			
			if (i > 0)	g.drawLine(x2, y2, x[1], x[0]);
			x2 = x[1];
			y2 = x[0];
		}
		
		g.setColor(cG); 

		for (int i = 0; i < 16; i++) {
			if (flgb22 == 0)
				break;
			x[1] = w3 + (w1 - 2 * w3) * (i + 1) / 17;
			// METPV row, stored in MJ and plotted in kWh.
			x[0] = y1 - (int) ((h1 - 2 * h3) * k[4][i] / 3.6 * 0.625 + 0.5);
			g.drawRect(x[1] - 2, x[0] - 2, 5, 5);
			if (appletMode == 0)
				g.drawString(s2.format(k[4][i] / 3.6), x[1] - 10, h3 * 6 / 3);
						
			if (i > 0)	g.drawLine(x2, y2, x[1], x[0]);
			x2 = x[1];
			y2 = x[0];
		}
		
		g.setColor(cO); // 凡例
		g.drawString("日照時間 (h)", 5, h3 * 2 / 3);
		g.setColor(cR);
		g.drawString("全天日射量", 5, h3 * 3 / 3);
		g.drawString("　(kWh)", 5, h3 * 4 / 3);
		g.setColor(cB);
		g.drawString("斜面日射量", w1 - w3 + 5, h3 * 4 / 3);
		g.setColor(cBK);
		g.drawString(" Erbs", w1 - w3 + 5, h3 * 5 / 3);
		g.setColor(cG);
		g.drawString(" METPV-3", w1 - w3 + 5, h3 * 6 / 3);

		// タイトル（表示年月日)
		g.setColor(Color.BLACK);
		g.drawString(YY + "年" + MM + "月" + DD + "日", w1 * 5 / 11, h3/3);
		// 時刻軸タイトル
		g.drawString("時台", w1 / 2, h1 - 5);		

		g.setColor(new Color(0xcc00cc));

		// Rounded boxes mark the legend rows that the click handler in init tests.
		int h0 = h3 / 3, w2 = w1 * 3 / 25;
		g.drawRoundRect(2, h3 * 2 / 3 + 2 - h0, w2, h0, h0 / 2, h0 / 2);
		g.drawRoundRect(2, h3* 3/3 + 2 - h0, w2, h0, h0 / 2,h0 / 2);	
		g.drawRoundRect(w1 - w3 + 2, h3* 5/3 + 2 - h0, w2, h0, h0 / 2,h0 / 2);	
		g.drawRoundRect(w1 - w3 + 2, h3* 6/3 + 2 - h0, w2, h0, h0 / 2,h0 / 2);
	}

	/**
	 * Modal dialog with one day button per date and a chart comparing actual output with
	 * theoretical output from global and tilted radiation; it reads and writes the outer class's
	 * shared arrays and flags.
	 */
	class MyDialogG extends JDialog {
		JPanel pa1 = new JPanel();
		JButton btn[] = new JButton[31];
		JButton btnP = new JButton("前日");
		JButton btnN = new JButton("翌日");
		JPanel pa2 = new JPanel();
		JPanel p2b = new JPanel();
		JLabel labb0 = new JLabel("理論発電量/Hの", SwingConstants.CENTER);
		JCheckBox jchk0 = new JCheckBox("小数第2位以下 切捨て", false);
		JLabel labb1 = new JLabel("全天日射量(kWh/m2) ", SwingConstants.CENTER);
		JLabel labb2 = new JLabel("実際の発電量（kWh）", SwingConstants.CENTER);
		JLabel labb20 = new JLabel("理論発電量 全(斜)（kWh）", SwingConstants.CENTER);
		JLabel labb21 = new JLabel("実際/理論 比 全(斜)", SwingConstants.CENTER);
		JLabel labb1a = new JLabel("", SwingConstants.CENTER);
		JLabel labb2a = new JLabel("", SwingConstants.CENTER);
		JLabel labb20a = new JLabel("", SwingConstants.CENTER);
		JLabel labb21a = new JLabel("", SwingConstants.CENTER);
		JPanel pa2a = new JPanel();


		String[] strT = { "発電量", "斜面日射量" };
		String str0 = "";
		/**
		 * nD offsets the green-marked button in setButtonColor.
		 */
		int iA = 20, nD = 0;

		int w, h, x0, y0, dx, dy;
		int x2r = 0, y2r, x2 = 0, y2 = 0; // ラベル位置とドラッグ開始位置
		int nd;

		Color[] col = { Color.BLUE, Color.GREEN, Color.BLACK };
		Color cB, cR = Color.RED, cO = Color.ORANGE, cb = Color.BLUE;
		Color cb0 = Color.GREEN, cb1 = Color.BLACK;
		Color cb2 = Color.GRAY, cW = Color.WHITE;

		public MyDialogG(String s) {
			super(self.owner, s + "： ", true);
			setTitle(s + "： " + jcbYY.getSelectedItem() + "年" + jcbMM.getSelectedItem() + "月" + "の１時間毎の全天日射量と"
					+ strT[Math.min(paramMode, 1)] + "の比較");

			str0 = s;
			setSize(800, 600);
			setLocationRelativeTo(self);
			setLayout(new BorderLayout());
			// md is the month's length, with February set to 29 when YY % 4 == 0.
			md = nday[MM - 1];
			if (MM == 2 && YY % 4 == 0)
				md = 29;
			day = 0;

			// 上部

			pa1.setLayout(new GridLayout(3, 11));
			// A 3×11 grid gives 33 cells for 31 day buttons plus "previous" after the 10th and
			// "next" after the 20th; buttons beyond the month's length are blank.
			for (int i = 0; i < 31; i++) { // 日付選択ボタン
				nd = md;
				if (i < nd) btn[i] = new JButton("" + (i + 1));
				else        btn[i] = new JButton("");
				pa1.add(btn[i]);
				if (i == 9)	    pa1.add(btnP);
				if (i == 19)	pa1.add(btnN);
			}
			add(pa1, BorderLayout.NORTH);

			// 下部グラフ描画
		
			pa2.setLayout(new BorderLayout());
			// Recomputes calc on every paint before drawing.
			p2b = new JPanel() {
				public void paint(Graphics g) {
					super.paint(g);
					w = getWidth();
					h = getHeight();
					dx = w / 10;
					dy = h / 10;
					x0 = dx;
					y0 = h - dy; // 左下原点
					// Comparison mode runs METPV, then Erbs, so av20 holds METPV, av10 holds Erbs
					// and flgb1 ends at 3.
					if (paramMode != 2)
						calc();
					else {
						flgb1 = 4; // METPV-3
						calc();
						for (int i = 0; i < 17; i++)
							av20[i] = av10[i];
						flgb1 = 3; // Erbs

						calc();
						labb1.setText("日射量 全(斜) (kWh/m2) ");
					}
					paint2A(g);

				}

			}; // new JPanel

			pa2.add(p2b);
			
			pa2a.setLayout(new GridLayout(2, 5));
			pa2a.add(labb0);
			setBF4(labb0, cb1, b2);
			pa2a.add(labb1);
			setBF4(labb1, cR, b2);
			pa2a.add(labb2);
			setBF4(labb2, cb, b2);
			pa2a.add(labb20);
			setBF4(labb20, cb1, b2);
			pa2a.add(labb21);
			setBF4(labb21, cb, b2);

			pa2a.add(jchk0);
			pa2a.add(labb1a);
			setBF4(labb1a, cR, cW);
			pa2a.add(labb2a);
			setBF4(labb2a, cb, cW);
			pa2a.add(labb20a);
			setBF4(labb20a, cb1, cW);
			pa2a.add(labb21a);
			setBF4(labb21a, cb, cW);

			pa2.add(pa2a, BorderLayout.SOUTH);
			pa2a.setBorder(border);

			add(pa2);

			ActionListener a = new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					Object src = ae.getSource();
					if (src == jchk0) {
					} else if (src == btnP) {
						// "Previous" first pulls day back to nd if it is beyond the month, then
						// decrements, stopping at 0.
						if (day >= nd)
							day = nd;
						day--;
						if (day < 0)
							day = 0;
					} else if (src == btnN) {
						day++;
						if (day > nd - 1)
							day = nd - 1;
					}

					else
						for (int i = 0; i < nd; i++) {
							// A day button sets day to its index and recolors before returning.
							if (src.equals(btn[i])) {
								day = i;
								setButtonColor();
								return;
							}
						}

					setButtonColor();
				}
			};

			for (int i = 0; i < 31; i++) {
				btn[i].addActionListener(a);
			}
			btnP.addActionListener(a);
			btnP.setBackground(Color.ORANGE);
			btnN.addActionListener(a);
			btnN.setBackground(Color.ORANGE);
			jchk0.addActionListener(a);

			// Hit boxes scale with the panel: the legend rows are bands h/30 tall ending at
			// h/10·n/3, and the right column starts at w·10/11.
			p2b.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent me) {
					int x = me.getX(), y = me.getY();
					int h0 = h / 10 / 3, w2 = w * 3 / 22;
					if (x > 2 && y < h / 10 * 2 / 3 && x < (2 + w2) && y > (h / 10 * 2 / 3 - h0))
						flgh = 1 - flgh;
					if (x > 2 && y < h / 10 * 3 / 3 && x < (2 + w2) && y > (h / 10 * 3 / 3 - h0))
						flga = 1 - flga;
					if (x > w * 10 / 11 && y < h / 10 * 4 / 3 && y > (h / 10 * 4 / 3 - h0))
						flgb = 1 - flgb;
					if (x > w * 10 / 11 && y < h / 10 * 5 / 3 && y > (h / 10 * 5 / 3 - h0))
						flgb0 = 1 - flgb0;
					
					if (x > w * 10 / 11 && y < h / 10 * 6 / 3 && y > (h / 10 * 6 / 3 - h0)) {
						if (paramMode == 0)	flgb1 = (flgb1 + 1) % 3; // 3状態切替
						else if (paramMode == 1)	flgb1 = (flgb1 + 1) % 5; // 5状態切替
						else flgb21 = 1 - flgb21;
					
						if (pp != 585 && flgb1 == 2)
							flgb1 = 0;
						if (flgb1 < 2) {
							cdir = 0.5;
							cdif = 0.5; // 半々
						} else {
							cdir = dir[MM - 1] / (dir[MM - 1] + dif[MM - 1]);
							cdif = 1.0 - cdir; // 月別の比
						}
					
					}

					if (paramMode == 2) { 

						if (x > w * 10 / 11 && y < h / 10 * 7 / 3 && y > (h / 10 * 7 / 3 - h0))
							flgb22 = 1 - flgb22;
					}
					
					// Clicks beside the ratio rows change the direct or diffuse share by 0.1, or
					// by 0.01 with the right button; the share is capped at 1 and the other
					// becomes its complement.
					if (flgb1 > 0) {
						if (x > (w * 10 / 11 + 23) && y > h / 10 * 6 / 3 && y < h / 10 *  8/ 3) { // 直達比、散乱比の入力
							double sc = 0.1;
							if (me.getButton() == MouseEvent.BUTTON3)
								sc = 0.01;
							if (y < h / 10 * 7 / 3) {
								cdir += sc; // 直達比の数値変更
								if (cdir > 1)
									cdir = 1;
								cdif = 1.0 - cdir;
							} else {
								cdif += sc; // 散乱比の数値変更
								if (cdif > 1)
									cdif = 1;
								cdir = 1.0 - cdif;
							}
						}
					}
					
					// A press inside the ratio label's box starts a drag; anywhere else cancels
					// it.
					if (x > x2r && x < (x2r + w / 11) && y > y2r - h0 && y < y2r) { // 比率ラベルのドラッグ開始
						x2 = x;
						y2 = y;
					} else
						x2 = y2 = 0;
					repaint();
				}
			});

			p2b.addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseDragged(MouseEvent me) { // 比率ラベルのドラッグ処理
					if (x2 == 0) return;						
					int x = me.getX(), y = me.getY();
					int xn = x2r + x - x2;
					// Drags that would move the label past the left or right limits, or above y=10
					// or below the panel, are ignored.
					if (xn <= 0 || xn > w - dx) return;		
					int yn = y2r + y - y2;		
					if (yn <= 9 || yn > h)  return;					
						x2 = x; x2r = xn;
						y2 = y; y2r = yn;
						repaint();
						}
			});

			// Keeps the default background so setButtonColor can restore it.
			cB = btn[0].getBackground();
			btn[0].setBackground(Color.RED);

			repaint();

			setVisible(true); // フレームを表示

		} // dialog

		/**
		 * Draws the dialog chart for the selected day and fills the summary labels with totals and
		 * actual/theoretical ratios.
		 */
		public void paint2A(Graphics g) {
			int x1 = 0, y1 = 0;

			// The ratio label starts at w·6/11 until it is dragged.
			if (x2r <= 0) {
				x2r = w * 6 / 11;
				y2r = dy / 3;
			}
			// 12 gridlines: the left labels are i/10 for radiation, so v plots at v·5/6 of the
			// height; the right labels are i/2 for output, so p plots at p/6.
			for (int i = 0; i < 12; i++) { // y軸方向
				int yy = y0 - (h - 2 * dy) * i / 12;
				g.setColor(new Color(0xcccccc));
				if (i % 2 == 0)	g.setColor(Color.GRAY);
				g.drawLine(x0, yy, w - dx, yy);
				if (i == 10)	g.setColor(Color.BLACK);
				g.drawLine(x0, yy, w - dx, yy);
				g.setColor(cR);
				g.drawString(s1.format((double) i / 10), dx * 2 / 3, yy + 5);
				if (i < 11 && i % 2 == 0) {
					g.setColor(cb);
					g.drawLine(w - dx, yy, w - dx + 3, yy);
					g.drawString("" + i / 2, w - dx + 10, yy + 5);
				}
			}
			for (int i = 4; i <= 21; i++) { // x軸方向
				int xx = dx + (w - 2 * dx) * (i - 4) / 17;
				g.setColor(new Color(0xcccccc));
				if (i % 6 == 1)	g.setColor(Color.GRAY);
				g.drawLine(xx, y0, xx, dy);
				g.setColor(Color.BLACK);
				if (i > 4 && i < 21) g.drawString("" + (i - 1), xx - 5, h - dy / 2);
			}

			int d = day;
			int dd = 17;
			int[] x = new int[2];

		
			g.setColor(cR);
			for (int i = 0; i < 16; i++) {
				if (flga == 0)	break;
				x[1] = dx + (w - 2 * dx) * (i + 1) / dd;
				x[0] = y0 - (int) ((h - 2 * dy) * k[d][i] / 3.6 * (5 / 6.) + 0.5);
				g.drawRect(x[1] - 2, x[0] - 2, 5, 5);
				g.drawString(s2.format(k[d][i] / 3.6), x[1] - 10, dy - 2);
				if (i > 0)	g.drawLine(x1, y1, x[1], x[0]);
				x1 = x[1];
				y1 = x[0];
			}
			g.setColor(cO);
			for (int i = 0; i < 16; i++) {
				if (flgh == 0)	break;
				x[1] = dx + (w - 2 * dx) * (i + 1) / dd;
				x[0] = y0 - (int) ((h - 2 * dy) * k[1][i] * (5 / 6.) + 0.5);
				g.drawRect(x[1] - 2, x[0] - 2, 5, 5);
				g.drawString(s1.format(k[1][i]), x[1] - 10, dy * 2 / 3 - 2);
			
				if (i > 0)	g.drawLine(x1, y1, x[1], x[0]);
				x1 = x[1];
				y1 = x[0];
			}
	
			double sm = 0.;
			dbsdrl0[16] = dbsdrl1[16] = 0;
			g.setColor(cb);

			for (int i = 0; i < 16; i++) {
				if (DD > 0 && flgb == 1) {
					x[1] = dx + (w - 2 * dx) * (i + 1) / dd;
					x[0] = y0 - (int) ((h - 2 * dy) * dbsdrl[i] * (1 / 6.) + 0.5);
					
					g.fillRect(x[1] - 2, x[0] - 2, 5, 5);					
					g.drawString(s1.format(dbsdrl[i]), x[1] - 10, dy * 4 / 3);					
					if (i > 0)	g.drawLine(x1, y1, x[1], x[0]);
					x1 = x[1];
					y1 = x[0];
				}

				// Output from global radiation, for example October with 0.5 kWh:
				// 5.365·0.5·0.85·0.94·0.95·(4.07/3.36) ≈ 2.47.
				dbsdrl0[i] = kW * k[d][i] / 3.6 * (1.0 - trb[MM - 1] / 100.) * efc1 * efc2 * is1[MM - 1] / is[MM - 1];

				sm += dbsdrl0[i];
				// The optional truncation to one decimal comes after sm is accumulated, so sm
				// keeps the untruncated sum.
				if (jchk0.isSelected())	dbsdrl0[i] = (int) (dbsdrl0[i] * 10.0) / 10.0;
 					dbsdrl0[16] += dbsdrl0[i];
				// Below state 3, tilted output multiplies global radiation by av10; with Erbs or
				// METPV, av10 already is tilted radiation in kWh.
				if (flgb1 < 3) {
					dbsdrl1[i] = kW * k[d][i] / 3.6 * (1.0 - trb[MM - 1] / 100.) * efc1 * efc2 * av10[i];
				} else {
					dbsdrl1[i] = kW * av10[i] * (1.0 - trb[MM - 1] / 100.) * efc1 * efc2;
				}
					dbsdrl1[16] += dbsdrl1[i];
				if (paramMode == 2) {
					dbsdrl2[i] = kW * av20[i] * (1.0 - trb[MM - 1] / 100.) * efc1 * efc2; // METPV
				}
			}

			g.setColor(cb0); // 理論発電量(全天)
			for (int i = 0; i < 16; i++) {
				if (flgb0 == 0)	break;
				x[1] = dx + (w - 2 * dx) * (i + 1) / dd;
				x[0] = y0 - (int) ((h - 2 * dy) * dbsdrl0[i] * (1 / 6.) + 0.5);
				g.drawRect(x[1] - 2, x[0] - 2, 5, 5);
				g.drawString(s2.format(dbsdrl0[i]), x[1] - 10, dy * 5 / 3);
				if (i > 0)	g.drawLine(x1, y1, x[1], x[0]);
				x1 = x[1];
				y1 = x[0];
			}

			// Below state 3, r rescales the tilted series so its total equals sm; with Erbs or
			// METPV it stays unscaled.
			double r = sm / dbsdrl1[16];
			if (flgb1 >= 3) r = 1;
			dbsdrl1[16] = 0.; g.setColor(cb1);

			for (int i = 0; i < 16; i++) {			
				dbsdrl1[i] = dbsdrl1[i] * r; 
				if (jchk0.isSelected()) dbsdrl1[i] = (int) (dbsdrl1[i] * 10.0) / 10.0;
				dbsdrl1[16] += dbsdrl1[i];			
				if (flgb1 == 0 || flgb21 == 0) break;
				x[1] = dx + (w - 2 * dx) * (i + 1) / dd;
				x[0] = y0 - (int) ((h - 2 * dy) * dbsdrl1[i] * (1 / 6.) + 0.5);
				g.drawRect(x[1] - 2, x[0] - 2, 5, 5);
				g.drawString(s2.format(dbsdrl1[i]), x[1] - 10, dy * 6 / 3);
				if (i > 0)	g.drawLine(x1, y1, x[1], x[0]);
				x1 = x[1];
				y1 = x[0];
			}

			if (paramMode == 2) {
				dbsdrl2[16] = 0.;
				g.setColor(cb2);
				for (int i = 0; i < 16; i++) {
					if (jchk0.isSelected())		dbsdrl2[i] = (int) (dbsdrl2[i] * 10.0) / 10.0; // 一位切捨て処理
					dbsdrl2[16] += dbsdrl2[i];
					if (flgb22 == 0)			break;
					x[1] = dx + (w - 2 * dx) * (i + 1) / dd;
					x[0] = y0 - (int) ((h - 2 * dy) * dbsdrl2[i] * (1 / 6.) + 0.5);
					g.drawRect(x[1] - 2, x[0] - 2, 5, 5);
					g.drawString(s2.format(dbsdrl2[i]), x[1] - 10, dy * 7 / 3);
					if (i > 0)		g.drawLine(x1, y1, x[1], x[0]);
					x1 = x[1];
					y1 = x[0];

				}
				g.drawString("理論/ METPV", w * 10 / 11 + 5, dy * 7 / 3);
			}

			// 直達比、散乱比の表示
			if (flgb1 > 0 && paramMode != 2) {
				if (flgb1 < 3) {
					g.drawString("直 " + s2.format(cdir), w * 10 / 11 + 25, dy * 7 / 3);
					g.drawString("散 " + s2.format(cdif), w * 10 / 11 + 25, dy * 8 / 3);
					if (flgb1 == 1)	g.drawString("半々", w * 10 / 11 + 25, dy * 9 / 3);
					else			g.drawString("MET(月)", w * 10 / 11 + 25, dy * 9 / 3);
				} else {
					g.drawString("直 ", w * 10 / 11 + 25, dy * 7 / 3);
					g.drawString("散 ", w * 10 / 11 + 25, dy * 8 / 3);
					
					if (flgb1 == 3)	 g.drawString("Erbs", w * 10 / 11 + 25, dy * 9 / 3);					
					else        	 g.drawString("METPV-3", w * 10 / 11 + 25, dy * 9 / 3);					
					}
			}

			g.setColor(cO); // 凡例
			g.drawString("日照時間 (h)", 5, dy * 2 / 3);
			g.setColor(cR);
			g.drawString("全天日射量(kWh)", 5, dy * 3 / 3);
			
			g.setColor(cb);
			g.drawString("発電量 (kWh/h)", w * 10 / 11 - 10, dy - 5);
			g.drawString("実際", w * 10 / 11 + 5, dy * 4 / 3);
			g.setColor(cb0);
			g.drawString("理論/ 全天", w * 10 / 11 + 5, dy * 5 / 3);
			g.setColor(cb1);
			if (paramMode != 2) {
			g.drawString("理論/ 斜面", w * 10 / 11 + 5, dy * 6 / 3);
			} else	{
				g.drawString("理論/ Erbs", w * 10 / 11 + 5, dy * 6 / 3);					
			}
		
			g.setColor(Color.BLACK);
			
			g.drawString(jcbYY.getSelectedItem() + "年" + jcbMM.getSelectedItem() + "月" + (day + 1) + "日", w * 4 / 11, dy / 3);			
			// 時刻軸タイトル
			g.drawString("時台", w /2, h - 5);
			g.drawString(YY + " / " + MM + " / " + DD + " の合計：", 5, h - 2);
			g.setColor(new Color(0xcc00cc));
			int h0 = dy / 3, w2 = w * 3 / 25;
			g.drawRoundRect(2, dy * 2 / 3 + 2 - h0, w2, h0, h0 / 2, h0 / 2); // 長方形塗りつぶしオプションなし
			g.drawRoundRect(2, dy * 3 / 3 + 2 - h0, w2, h0, h0 / 2, h0 / 2);
			g.drawRoundRect(w * 10 / 11 + 2, dy * 4 / 3 + 2 - h0, w2, h0, h0 / 2, h0 / 2);
			g.drawRoundRect(w * 10 / 11 + 2, dy * 5 / 3 + 2 - h0, w2, h0, h0 / 2, h0 / 2);
			
			g.drawRoundRect(w * 10 / 11 + 2, dy * 6 / 3 + 2 - h0, w2, h0, h0 / 2, h0 / 2);
			if (paramMode != 2)  {
				g.drawRoundRect(w * 10 / 11 + 23, dy * 7 / 3 + 2 - h0, w2, h0, h0 / 2, h0 / 2);
				g.drawRoundRect(w * 10 / 11 + 23, dy * 8 / 3 + 2 - h0, w2, h0, h0 / 2, h0 / 2);
			} else {
				g.drawRoundRect(w * 10 / 11 + 2, dy * 7 / 3 + 2 - h0, w2, h0, h0 / 2, h0 / 2);
			}
			g.drawRoundRect(x2r - 2, y2r + 2 - h0, w / 11 + 5, h0, h0 / 2, h0 / 2);

		
			// Global total in kWh, followed by that total converted with is1/is; comparison mode
			// appends the Erbs and METPV tilted totals.
			String s = "：" + s2.format(k[day][16] / 3.6 * is1[MM - 1] / is[MM - 1]);
			
			if (paramMode == 2)
				s = s + "　(" + s2.format(av10[16]) + " / " + s2.format(av20[16]) + ")";

				
			labb1a.setText(s2.format(k[day][16] / 3.6) + s);
			labb1a.setToolTipText("：の右側は全天->斜面変換値、括弧内はErbs/METPVによる斜面日射量");
			labb2a.setText(s1.format(dbsdrl[16]));
			// Actual over theoretical totals for the global, tilted and METPV cases.
			double rr = dbsdrl[16] / dbsdrl0[16];
			double rr1 = dbsdrl[16] / dbsdrl1[16];
			double rr2 = dbsdrl[16] / dbsdrl2[16];
			String sMet = "";
			if (paramMode == 2)
				sMet = " / " + s2.format(dbsdrl2[16]);

			labb20a.setText(s2.format(dbsdrl0[16]) + "　(" + s2.format(dbsdrl1[16]) + sMet + ")");
			String sRat = "";
			if (paramMode == 2)
				sRat = " / " + s2.format(rr2);
			
			labb21a.setText(s2.format(rr) + "　(" + s2.format(rr1) + sRat + ")");
			g.setColor(cb); 
			g.drawRect(dx, dy, w - 2 * dx, h - 2 * dy);
			String sPct = "";
			if (paramMode == 2)
				sPct = "　(" + (int) (rr1 * 100 + 0.5) + " / " + (int) (rr2 * 100 + 0.5) + ")";
			// Ratios are shown as rounded percentages, for example 0.873 → 87 %.
			g.drawString("実/理＝ " + (int) (rr * 100 + 0.5) + " %" + sPct, x2r, y2r);

		}

		/**
		 * Restores every day button's default color, then marks the selected day in red, plus one
		 * green button when pMM > 1.
		 */
		public void setButtonColor() {
			for (int i = 0; i < 31; i++)
				btn[i].setBackground(cB);
			btn[day].setBackground(Color.RED);
			if (pMM > 1) btn[28 + nD].setBackground(Color.GREEN);
			repaint();
		}

	} // class dialog

} // class Erbs
