/*
 * Shows a dialog listing the lease price options for one product model, fetched over HTTP as
 * line-oriented XML on a background thread. Each parsed item is posted to a Handler, which adds a
 * radio row for it; on the end marker the Handler builds the quantity and total-price controls.
 * Radio selection, the plus and minus buttons, leasing and closing are all routed through one
 * onClick switch keyed on the ButtonType tag of the clicked view. Lease opens a confirmation
 * dialog that collects a name and an 11-digit phone number through a custom keypad, and in modify
 * mode writes the chosen values back into static ProdModifyItem fields. Styled text and layout
 * params are handed between methods through the shared msp and abslp fields, so each result must
 * be used before the next call overwrites it.
 */
package com.app.elralio.copter.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.AbsoluteLayout.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.AtyCatalogPage;
import com.app.elralio.copter.bean.ProdDetail;
import com.app.elralio.copter.bean.ProdModifyItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DialogLeaseProduct extends Dialog implements
		android.view.View.OnClickListener, OnTouchListener {
	/**
	 * Static, so it is shared by every instance of this dialog; LEASE opens a new confirmation
	 * only when this is null or not showing, which keeps two from stacking.
	 */
	static SureLeaseDialog mySureLeaseDialog;
	private com.app.elralio.copter.utils.GlobalClass MyGC;
	private LayoutParams abslp;
	private int dialogWidth, dialogHeight;
	private SpannableString msp;
	private EditText edtName, edtPhone;
	private Context mContext;
	/**
	 * Non-null only for the ProdModifyItem constructor, and used throughout as the modify-mode
	 * flag. Its values are read from ProdModifyItem's static fields, not from this reference.
	 */
	ProdModifyItem prodModifyItem;
	private String strProductModel;
	private String strPRoductModelId;
	private android.view.ViewGroup.LayoutParams lp;
	String strLoadUrl;
	/**
	 * absMainLayout is the dialog's root; absCashLayout sits inside the scroll view and holds the
	 * price grid and the quantity/total rows.
	 */
	private AbsoluteLayout absMainLayout, absCashLayout;
	private TextView txtAmount, txtCountPrice;
	private ScrollView myScrollView;
	/**
	 * Filled in arrival order by addProductCashItem. An item's index is also the id of its radio
	 * button, which the RADIO case uses to find the item.
	 */
	private List<ProductCashItem> listProductCash;
	private LoadXmlThread loadXmlThread;
	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread that
	 * builds the dialog; LoadXML runs on a worker thread and posts here so that all view changes
	 * happen on that thread.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Two kinds of message arrive: a ProductCashItem for each closed item, and the string
			// "END" once the data closes. Any other object type fails the String cast in the else
			// branch.
			if (msg.obj instanceof ProductCashItem
					&& (ProductCashItem) msg.obj != null)
				addProductCashItem((ProductCashItem) msg.obj);
			else if (((String) msg.obj).equals("END")) {
				// With at least one price the quantity/total controls are built; otherwise a
				// single bold notice is placed in the main layout in place of the list.
				if (listProductCash.size() > 0)
					bulidEditView();
				else {
					TextView txtNothing = new TextView(mContext);
					setSpannableString("暂无租赁价目表", 30, Color.BLACK, Typeface.BOLD);
					txtNothing.setText(msp);
					abslp = new LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT, MyGC.addRateX(420),
							MyGC.addRateY(240));
					absMainLayout.addView(txtNothing, abslp);
				}
			}
		}
	};

	enum ButtonType {
		NUMBER, SURE, BACK, CANCEL, ADD, MINUS, LEASE, SURELEASE, RETURN, RADIO
	}

	/**
	 * Catalog-detail entry point; model name and ID come straight from the ProdDetail.
	 */
	public DialogLeaseProduct(Context context, int theme, ProdDetail product) {
		super(context, theme);
		mContext = context;
		strProductModel = product.ProductModel;
		strPRoductModelId = product.ProductID;
		initDialog(product.ProductID, product.ProductModel);
	}

	/**
	 * Modify-mode entry point: model name and ID come from ProdModifyItem's static fields, and the
	 * stored reference switches the amount, total, name and phone to prefilled values.
	 */
	public DialogLeaseProduct(Context context, int theme,
			ProdModifyItem modifyItem) {
		super(context, theme);
		mContext = context;
		prodModifyItem = modifyItem;
		strProductModel = ProdModifyItem.modifyModel;
		strPRoductModelId = ProdModifyItem.modifyModelID;
		initDialog(ProdModifyItem.modifyModelID, ProdModifyItem.modifyModel);
	}

	/**
	 * Entry point for a catalog item; uses ProductModelID, where the ProdDetail constructor uses
	 * ProductID.
	 */
	public DialogLeaseProduct(AtyCatalogPage context, int theme,
			ProdDetail.Proditem product) {
		super(context, theme);
		mContext = context;
		strProductModel = product.ProductModel;
		strPRoductModelId = product.ProductModelID;
		initDialog(product.ProductModelID, product.ProductModel);
	}

	/**
	 * Builds the static frame (title, divider, scrollable price area, lease and return buttons),
	 * then starts the download. The list must exist before the thread starts, because the Handler
	 * adds to it.
	 */
	private void initDialog(String productId, String productName) {
		// The product ID is appended unencoded as the m query parameter.
		strLoadUrl = "http://test.lease.example:8082/xmlproductcharge.php?uid=1&m=" + productId;
		listProductCash = new ArrayList<ProductCashItem>();
		// The dialog size is the background bitmap's size plus fixed margins (400 wide, 100 high),
		// each passed through MyGC.addRateX/addRateY. The bitmap is decoded twice, once per
		// dimension.
		dialogWidth = MyGC.addRateX(BitmapFactory.decodeResource(
				mContext.getResources(), R.mipmap.bg_dialog2).getWidth() + 400);
		dialogHeight = MyGC.addRateY(BitmapFactory.decodeResource(
				mContext.getResources(), R.mipmap.bg_dialog2).getHeight() + 100);
		getWindow().setBackgroundDrawableResource(R.mipmap.bg_dialog2);
		absMainLayout = new AbsoluteLayout(mContext);
		lp = new android.view.ViewGroup.LayoutParams(dialogWidth, dialogHeight);
		getWindow().setContentView(absMainLayout, lp);
		// 标题
		TextView txtProductName = new TextView(mContext);
		setSpannableString(productName, 24, Color.BLACK, Typeface.BOLD);
		txtProductName.setGravity(Gravity.LEFT);
		txtProductName.setText(msp);
		abslp = new LayoutParams(dialogWidth, MyGC.addRateY(50),
				MyGC.addRateX(70), MyGC.addRateY(90));
		absMainLayout.addView(txtProductName, abslp);
		// 横线
		TextView txtLine = new TextView(mContext);
		txtLine.setBackgroundColor(Color.BLACK);
		abslp = new LayoutParams(dialogWidth - MyGC.addRateX(120), 2,
				MyGC.addRateX(50), MyGC.addRateY(130));
		absMainLayout.addView(txtLine, abslp);
		// 列表
		myScrollView = new ScrollView(mContext);
		abslp = new LayoutParams(dialogWidth - MyGC.addRateX(140),
				MyGC.addRateY(400), MyGC.addRateX(70), MyGC.addRateY(150));
		absMainLayout.addView(myScrollView, abslp);
		absCashLayout = new AbsoluteLayout(mContext);
		// The inner layout takes the scroll view's width and height from the params just set on
		// it.
		myScrollView.addView(absCashLayout,
				myScrollView.getLayoutParams().width,
				myScrollView.getLayoutParams().height);
		// 租赁按钮
		Button btnLease = new Button(mContext);
		btnLease.setBackgroundResource(R.mipmap.btn_lease);
		btnLease.setTag(ButtonType.LEASE);
		btnLease.setOnClickListener(this);
		btnLease.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Swaps to the pressed image on ACTION_DOWN and back on ACTION_UP; returning false
				// lets the click still reach onClick.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					((Button) v).setBackgroundResource(R.mipmap.btn_leases);
				else if (event.getAction() == MotionEvent.ACTION_UP)
					((Button) v).setBackgroundResource(R.mipmap.btn_lease);
				return false;
			}
		});
		// Centred horizontally: x = (dialogWidth - button width) / 2, y = 115 scaled units above
		// the bottom of the root layout.
		abslp = new LayoutParams(
				MyGC.addRateX(btnLease.getBackground().getIntrinsicWidth()),
				MyGC.addRateY(btnLease.getBackground().getIntrinsicHeight()),
				(dialogWidth - MyGC.addRateX(btnLease.getBackground()
						.getIntrinsicWidth())) / 2, absMainLayout
						.getLayoutParams().height
						- MyGC.addRateY(115));
		absMainLayout.addView(btnLease, abslp);
		// 返回按钮
		Button btnBack = new Button(mContext);
		btnBack.setBackgroundResource(R.mipmap.btn_return);
		btnBack.setTag(ButtonType.RETURN);
		btnBack.setOnClickListener(this);
		abslp = new LayoutParams(
				MyGC.addRateX(btnBack.getBackground().getIntrinsicWidth()),
				MyGC.addRateY(btnBack.getBackground().getIntrinsicHeight()),
				MyGC.addRateX(30), MyGC.addRateY(10));
		absMainLayout.addView(btnBack, abslp);
		// The download runs on a plain worker thread, not on loadXmlThread; results come back only
		// through myHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				LoadXML();
			}
		}).start();
	}

	/**
	 * Runs once, when "END" arrives with at least one item. It lays out the quantity row and the
	 * total below the price grid. The grid uses size/2 + 1 rows of 46 units, so for 3 items the
	 * row sits at (1 + 1) * 46 + 50 = 142 before addRateY.
	 */
	private void bulidEditView() {
		TextView txtTmp = new TextView(mContext);
		setSpannableString("租赁数量:", 20, Color.BLACK, Typeface.BOLD);
		txtTmp.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		txtTmp.setText(msp);
		abslp = new LayoutParams(MyGC.addRateX(120), MyGC.addRateY(28), 0,
				MyGC.addRateY((listProductCash.size() / 2 + 1) * 46 + 50));
		absCashLayout.addView(txtTmp, abslp);
		// 减少按钮

		Button btnMinus = new Button(mContext);
		btnMinus.setBackgroundResource(R.mipmap.btn_reduce);
		btnMinus.setTag(ButtonType.MINUS);
		btnMinus.setOnClickListener(this);
		btnMinus.setOnTouchListener(this);
		// The minus and plus buttons are 2 units higher than the text row and 32 units tall, so
		// they sit roughly centred on the 28-unit labels.
		abslp = new LayoutParams(MyGC.addRateX(32), MyGC.addRateY(32),
				MyGC.addRateX(120), MyGC.addRateY((listProductCash.size() / 2
						+ 1)
						* 46 + 48));
		absCashLayout.addView(btnMinus, abslp);
		// 租赁数量
		txtAmount = new TextView(mContext);
		// A new lease starts at quantity 1; modify mode shows the saved amount.
		setSpannableString(prodModifyItem == null ? "1"
				: ProdModifyItem.modifyAmount, 22, Color.BLACK, Typeface.NORMAL);
		txtAmount.setText(msp);
		txtAmount.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		abslp = new LayoutParams(MyGC.addRateX(40), MyGC.addRateY(28),
				MyGC.addRateX(184),
				MyGC.addRateY((listProductCash.size() / 2 + 1) * 46 + 50));
		absCashLayout.addView(txtAmount, abslp);
		// 添加按钮
		Button btnAdd = new Button(mContext);
		btnAdd.setBackgroundResource(R.mipmap.btn_add);
		btnAdd.setTag(ButtonType.ADD);
		btnAdd.setOnClickListener(this);
		btnAdd.setOnTouchListener(this);
		abslp = new LayoutParams(MyGC.addRateX(32), MyGC.addRateY(32),
				MyGC.addRateX(226), MyGC.addRateY((listProductCash.size() / 2
						+ 1)
						* 46 + 48));
		absCashLayout.addView(btnAdd, abslp);
		// 总价
		TextView txtTotalLabel = new TextView(mContext);
		setSpannableString("总价:", 20, Color.BLACK, Typeface.BOLD);
		txtTotalLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		txtTotalLabel.setText(msp);
		abslp = new LayoutParams(MyGC.addRateX(120), MyGC.addRateY(28),
				dialogWidth / 2,
				MyGC.addRateY((listProductCash.size() / 2 + 1) * 46 + 50));
		absCashLayout.addView(txtTotalLabel, abslp);
		// 价格
		txtCountPrice = new TextView(mContext);
		// Outside modify mode the total starts at the first item's cash. That matches the
		// preselection in addProductCashItem, where the first item is checked. Modify mode shows
		// the saved total.
		setSpannableString(prodModifyItem == null ? listProductCash.get(0).cash
				+ "元" : ProdModifyItem.modifyTotle + "元", 30,
				Color.argb(0xff, 0xff, 0x80, 0), Typeface.BOLD);
		txtCountPrice.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		txtCountPrice.setText(msp);

		// The price sits one row lower than its label, at (size/2 + 2) * 46 - 2, because it uses a
		// larger 30-size font and WRAP_CONTENT height.
		abslp = new LayoutParams(MyGC.addRateX(120), LayoutParams.WRAP_CONTENT,
				dialogWidth / 2 + MyGC.addRateX(80),
				MyGC.addRateY((listProductCash.size() / 2 + 2) * 46 - 2));
		absCashLayout.addView(txtCountPrice, abslp);
	}

	/**
	 * Parses the response line by line, not as real XML: each tag must be trimmed onto its own
	 * line. A ProductCashItem collects cashid, mtime and cash values until </item> posts it and
	 * starts a fresh one. Any exception, network or parsing, is caught and printed, and no "END"
	 * is sent in that case.
	 */
	public void LoadXML() {
		try {
			URL hhzurl = new URL(strLoadUrl);
			HttpURLConnection urlConn = (HttpURLConnection) hhzurl
					.openConnection(); // 得到HttpURLConnection引用
			InputStreamReader in = new InputStreamReader(
					urlConn.getInputStream());
			BufferedReader buffer = new BufferedReader(in);
			String inputLine = null;
			ProductCashItem MyProditem = new ProductCashItem();
			while (((inputLine = buffer.readLine()) != null)) {
				inputLine = inputLine.trim();
				// Lines of 10 characters or more are checked for value tags; shorter lines for
				// closing tags. For example "<cash>30</cash>" (15 chars) sets cash to "30", and
				// "</item>" (7 chars) falls into the else branch.
				if (inputLine.length() >= 10) {
					// The prefix check requires the opening tag at the start of the line. The
					// replace calls then strip both tags, leaving the text between them.
					if (inputLine.substring(0, "<cashid>".length()).equals(
							"<cashid>")) {
						inputLine = inputLine.replace("<cashid>", "").replace(
								"</cashid>", "");
						MyProditem.cashId = inputLine;
						continue;
					}
					if (inputLine.substring(0, "<mtime>".length()).equals(
							"<mtime>")) {
						inputLine = inputLine.replace("<mtime>", "").replace(
								"</mtime>", "");
						MyProditem.leaseTime = inputLine;
						continue;
					}
					if (inputLine.substring(0, "<cash>".length()).equals(
							"<cash>")) {
						inputLine = inputLine.replace("<cash>", "").replace(
								"</cash>", "");
						MyProditem.cash = inputLine;
						continue;
					}
				} else if (inputLine.length() >= "</item>".length()) {
					if (inputLine.substring(0, "</item>".length()).equals(
							"</item>")) {
						// The same MyProditem object is handed to the Handler and then replaced
						// rather than reused, so the queued message never sees later fields.
						Message msg = myHandler.obtainMessage();
						msg.obj = MyProditem;
						myHandler.sendMessage(msg);
						MyProditem = new ProductCashItem();
						continue;
					}
					// Both "</data>" and "<data/>" are exactly 7 characters, so one 7-character
					// prefix matches either the end of a list or an empty list.
					if ((inputLine.substring(0, "</data>".length()))
							.equals("</data>")
							|| (inputLine.substring(0, "</data>".length()))
									.equals("<data/>")) {
						Message msg = myHandler.obtainMessage();
						msg.obj = "END";
						myHandler.sendMessage(msg);
						continue;
					}
				}
			}
			in.close();
			urlConn.disconnect();
			if (loadXmlThread != null && loadXmlThread.isAlive()) {
				loadXmlThread.interrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The loaded flag makes run call LoadXML at most once per thread object.
	 */
	class LoadXmlThread extends Thread {
		boolean loaded = false;

		public void run() {
			if (!loaded) {
				loaded = true;
				LoadXML();
			}
		}
	}

	/**
	 * Adds one price row to the two-column grid. Index n goes to column n % 2 (x = 0 or
	 * addRateX(460)) and row n / 2 (y = row * 46 + 40). For example, the third item (n = 2) lands
	 * at x = 0, y = 86 before addRateY.
	 */
	private void addProductCashItem(ProductCashItem cashItem) {
		listProductCash.add(cashItem);
		listProductCash.get(listProductCash.size() - 1).leaseLayout = new LeaseChargeLayout(
				mContext, cashItem);
		abslp = new LayoutParams(dialogWidth - MyGC.addRateX(120) / 4,
				MyGC.addRateY(40), (listProductCash.size() - 1) % 2 == 0 ? 0
						: MyGC.addRateX(460),
				MyGC.addRateY((listProductCash.size() - 1) / 2 * 46 + 40));
		listProductCash.get(listProductCash.size() - 1).leaseLayout.radioLease
				.setTag(ButtonType.RADIO);
		// The radio's id is its list index, which is how onClick's RADIO case knows which item was
		// tapped.
		listProductCash.get(listProductCash.size() - 1).leaseLayout.radioLease
				.setId(listProductCash.size() - 1);
		listProductCash.get(listProductCash.size() - 1).leaseLayout.radioLease
				.setOnClickListener(this);
		absCashLayout
				.addView(listProductCash.get(listProductCash.size() - 1).leaseLayout,
						abslp);
		// Modify mode checks the row whose cashId equals the saved modifyCashId, or the first row
		// if none was saved. A new lease checks the first row, so onClick's loops normally find
		// one checked item.
		if (prodModifyItem != null) {
			if (ProdModifyItem.modifyCashId == null
					&& listProductCash.size() == 1) {
				listProductCash.get(listProductCash.size() - 1).leaseLayout.radioLease
						.setChecked(true);
			} else if (listProductCash.get(listProductCash.size() - 1).cashId
					.equals(ProdModifyItem.modifyCashId)) {
				listProductCash.get(listProductCash.size() - 1).leaseLayout.radioLease
						.setChecked(true);
			}
		} else {
			if (listProductCash.size() == 1) {
				listProductCash.get(listProductCash.size() - 1).leaseLayout.radioLease
						.setChecked(true);
			}
		}
		// Column headers go above each grid column only when that column gets its first item:
		// columns 0 and 1 with the first item, columns 2 and 3 (the right-hand grid column) with
		// the second. Each header's x is addRateX(50) plus a quarter of the inner width times the
		// column number.
		if (listProductCash.size() == 1) {
			String[] strTmp = { "时间", "价格" };
			for (int i = 0; i < strTmp.length; i++) {
				TextView txtTmp = new TextView(mContext);
				setSpannableString(strTmp[i], 18, Color.BLACK, Typeface.BOLD);
				txtTmp.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				txtTmp.setText(msp);
				abslp = new LayoutParams(dialogWidth, MyGC.addRateY(40),
						MyGC.addRateX(50)
								+ (dialogWidth - MyGC.addRateX(160)) / 4 * i, 0);
				absCashLayout.addView(txtTmp, abslp);
			}
		}
		if (listProductCash.size() == 2) {
			String[] strTmp = { "时间", "价格" };
			for (int i = 0; i < strTmp.length; i++) {
				TextView txtTmp = new TextView(mContext);
				setSpannableString(strTmp[i], 18, Color.BLACK, Typeface.BOLD);
				txtTmp.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				txtTmp.setText(msp);
				abslp = new LayoutParams(dialogWidth, MyGC.addRateY(40),
						MyGC.addRateX(50)
								+ (dialogWidth - MyGC.addRateX(160)) / 4
								* (i + 2), 0);
				absCashLayout.addView(txtTmp, abslp);
			}
		}
	}

	/**
	 * Returns nothing: it builds msp from scratch with size (pixels, per AbsoluteSizeSpan's int
	 * constructor), color and style spans covering the whole text, so callers must read msp
	 * immediately. Null text becomes a single space, so the spans never cover an empty string.
	 */
	void setSpannableString(String strText, int textSize, int color,
			int typeface) {
		if (strText == null)
			strText = " ";
		msp = new SpannableString(strText);
		msp.setSpan(new AbsoluteSizeSpan(textSize), 0, msp.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		msp.setSpan(new ForegroundColorSpan(color), 0, msp.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		msp.setSpan(new StyleSpan(typeface), 0, msp.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	@Override
	public void onClick(View v) {
		// Views without a ButtonType tag are ignored. Every tagged view routed here must carry a
		// ButtonType, or the cast fails.
		if (v.getTag() != null)
			switch ((ButtonType) v.getTag()) {
			case ADD:
				// The quantity is read back from the displayed text, so txtAmount must always hold
				// a plain integer; the total is checked item's cash times the new quantity. For
				// example, cash "30" and quantity 2 give "60". No "元" suffix is added here, unlike
				// the initial text.
				setSpannableString(String.valueOf(Integer.parseInt(txtAmount
						.getText().toString()) + 1),  20,
						Color.BLACK, Typeface.NORMAL);
				txtAmount.setText(msp);
				for (int i = 0; i < listProductCash.size(); i++) {
					if (listProductCash.get(i).leaseLayout.radioLease
							.isChecked()) {
						String tmpPrice = String.valueOf(Integer
								.parseInt(listProductCash.get(i).cash)
								* Integer.parseInt(txtAmount.getText()
										.toString()));

						setSpannableString(tmpPrice, 30, Color.argb(255, 255, 128, 0),
								Typeface.BOLD);
						txtCountPrice.setText(msp);
						break;
					}
				}
				break;
			case MINUS:
				// Decrements only while the quantity is above 1, so it never drops below 1.
				if (Integer
						.parseInt(txtAmount.getText().toString()) > 1) {
					setSpannableString(String.valueOf(Integer
							.parseInt(txtAmount.getText().toString()) - 1),  20,
							Color.BLACK, Typeface.NORMAL);
					txtAmount.setText(msp);
					for (int i = 0; i < listProductCash.size(); i++) {
						if (listProductCash.get(i).leaseLayout.radioLease
								.isChecked()) {
							String tmpPrice = String.valueOf(Integer
									.parseInt(listProductCash.get(i).cash)
									* Integer.parseInt(txtAmount.getText()
											.toString()));

							setSpannableString(tmpPrice, 30,
									Color.argb(255, 255, 128, 0), Typeface.BOLD);
							txtCountPrice.setText(msp);
							break;
						}
					}
				}
				break;
			case LEASE:
				// Requires at least one price and no confirmation already showing. The loop opens
				// a confirmation for every checked row, and the RADIO case keeps that to one.
				if (listProductCash.size() != 0 && (mySureLeaseDialog == null||!mySureLeaseDialog.isShowing())) {
					for (int i = 0; i < listProductCash.size(); i++) {
						if (listProductCash.get(i).leaseLayout.radioLease
								.isChecked()) {
							mySureLeaseDialog = new SureLeaseDialog(
									mContext,
									R.style.dialog, listProductCash
											.get(i), txtAmount.getText()
											.toString());
							mySureLeaseDialog.show();
						}
					}
				}

				break;
			case RETURN:
				dismiss();
				break;
			// The radios sit in separate LeaseChargeLayouts rather than a RadioGroup, so
			// exclusivity is enforced here: the tapped index is checked, the others are cleared,
			// and the quantity and total reset to 1 and that item's cash.
			case RADIO:
				for (int i = 0; i < listProductCash.size(); i++) {
					if (i == v.getId()) {
						listProductCash.get(i).leaseLayout.radioLease
								.setChecked(true);
						setSpannableString("1", 20, Color.BLACK,
								Typeface.NORMAL);
						txtAmount.setText(msp);
						setSpannableString(listProductCash.get(i).cash,
								30, Color.argb(255, 255, 128, 0), Typeface.BOLD);
						txtCountPrice.setText(msp);
					} else
						listProductCash.get(i).leaseLayout.radioLease
								.setChecked(false);
				}
				break;
			default:
				break;
			}
	}

	/**
	 * Shrinks the plus and minus buttons to 90% while pressed. Returning false leaves the click to
	 * onClick.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (v.getTag() != null)
				switch ((ButtonType) v.getTag()) {
				case ADD:
					((Button) v).setScaleX(0.9f);
					((Button) v).setScaleY(0.9f);
					break;
				case MINUS:
					((Button) v).setScaleX(0.9f);
					((Button) v).setScaleY(0.9f);
					break;
				default:
					break;
				}
		} else if (event.getAction() == MotionEvent.ACTION_UP
				&& v.getTag() != null) {
			switch ((ButtonType) v.getTag()) {
			case ADD:
				((Button) v).setScaleX(1);
				((Button) v).setScaleY(1);
				break;
			case MINUS:
				((Button) v).setScaleX(1);
				((Button) v).setScaleY(1);
				break;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * One price option as parsed from the feed; cash must parse as an integer for the total
	 * calculations, and leaseLayout is attached when the row is added.
	 */
	class ProductCashItem {
		String cashId;
		String leaseTime;
		String cash;
		LeaseChargeLayout leaseLayout;
	}

	/**
	 * Confirmation step: shows the model, quantity, rate and total, and collects the lessee's name
	 * and phone into the outer edtName and edtPhone fields. LeaseSucceedDialog later reads those
	 * same fields.
	 */
	class SureLeaseDialog extends Dialog implements
			android.view.View.OnClickListener {
		String strLeaseAccout;
		ProductCashItem prodCashItemLease;
		/**
		 * Guards SURELEASE against repeated taps. It is reset only when validation fails, so after
		 * a successful confirm later taps do nothing.
		 */
		boolean isLeaseing=false;
		public SureLeaseDialog(Context context, int theme,
				ProductCashItem productCashItem, String leaseAccount) {
			super(context, theme);

			prodCashItemLease = productCashItem;
			strLeaseAccout = leaseAccount;
			getWindow().setBackgroundDrawableResource(R.mipmap.bg_dialog1);
			int mWidth = MyGC.addRateX(BitmapFactory.decodeResource(
					mContext.getResources(), R.mipmap.bg_dialog2).getWidth());
			int mHeight = MyGC.addRateX(BitmapFactory.decodeResource(
					mContext.getResources(), R.mipmap.bg_dialog2).getHeight());
			AbsoluteLayout absMainLayout = new AbsoluteLayout(context);
			lp = new android.view.ViewGroup.LayoutParams(mWidth, mHeight);
			getWindow().setContentView(absMainLayout, lp);
			// 标题
			TextView txtSureTitle = new TextView(context);
			setSpannableString("确认租赁信息", 30, Color.WHITE, Typeface.BOLD);
			txtSureTitle.setGravity(Gravity.CENTER_HORIZONTAL);
			txtSureTitle.setText(msp);
			abslp = new LayoutParams(mWidth, LayoutParams.WRAP_CONTENT, 0,
					MyGC.addRateY(22));
			absMainLayout.addView(txtSureTitle, abslp);
			// 前言
			TextView txtTo = new TextView(context);
			setSpannableString("租赁信息:", 22, Color.BLACK, Typeface.BOLD);
			txtTo.setText(msp);
			abslp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, MyGC.addRateX(40),
					MyGC.addRateY(90));
			absMainLayout.addView(txtTo, abslp);
			// 租赁信息
			TextView txtLeaseMessage = new TextView(context);
			// The total is quantity times cash. For example, "3" units at "20" per period gives
			// 60, followed by "元".
			setSpannableString("租赁的型号是: " + strProductModel + "\n租赁的数量: "
					+ leaseAccount + "台\n租赁的收费方式:" + productCashItem.cash + "元/"
					+ productCashItem.leaseTime + "\n共需要:"
					+ Integer.parseInt(leaseAccount)
					* Integer.parseInt(productCashItem.cash) + "元", 18,
					Color.BLACK, Typeface.NORMAL);
			txtLeaseMessage.setText(msp);
			abslp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					MyGC.addRateX(100), MyGC.addRateY(125));
			absMainLayout.addView(txtLeaseMessage, abslp);
			// 确认提示
			TextView txtLeaseSure = new TextView(context);
			setSpannableString("如果你确定以上租赁信息,请填写以下确认信息!", 22, Color.BLACK, Typeface.BOLD);
			txtLeaseSure.setText(msp);
			abslp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					MyGC.addRateX(40), MyGC.addRateY(230));
			absMainLayout.addView(txtLeaseSure, abslp);
			// 姓名
			TextView txtUserName = new TextView(mContext);
			setSpannableString("姓名    :", 18, Color.BLACK, Typeface.BOLD);
			txtUserName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			txtUserName.setText(msp);
			abslp = new LayoutParams(dialogWidth, MyGC.addRateY(40),
					MyGC.addRateX(100), MyGC.addRateY(270));
			absMainLayout.addView(txtUserName, abslp);
			// 姓名输入框
			edtName = new EditText(mContext);
			if (prodModifyItem == null)
				edtName.setHint("姓名");
			else {
				edtName.setText(ProdModifyItem.modifyName == null ? ""
						: ProdModifyItem.modifyName);
			}
			edtName.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
					}
					return false;
				}
			});
			abslp = new LayoutParams(MyGC.addRateX(350), MyGC.addRateY(40),
					MyGC.addRateX(180), MyGC.addRateY(270));
			absMainLayout.addView(edtName, abslp);
			// 手机号
			TextView txtUserPhone = new TextView(mContext);
			setSpannableString("手机号:", 18, Color.BLACK, Typeface.BOLD);
			txtUserPhone.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			txtUserPhone.setText(msp);
			abslp = new LayoutParams(dialogWidth, MyGC.addRateY(40),
					MyGC.addRateX(100), MyGC.addRateY(320));
			absMainLayout.addView(txtUserPhone, abslp);
			// 手机号输入框
			edtPhone = new EditText(mContext);
			if (prodModifyItem == null)
				edtPhone.setHint("手机号");
			else
				edtPhone.setText(ProdModifyItem.modifyPhone == null ? ""
						: ProdModifyItem.modifyPhone);
			// TYPE_NULL keeps the soft keyboard from opening; digits come only from
			// InputNumberDialog. The LengthFilter caps the field at 11 characters.
			edtPhone.setInputType(InputType.TYPE_NULL);
			edtPhone.setFilters(new InputFilter[] { new LengthFilter(11) });
			edtPhone.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Opens a new keypad on every ACTION_UP in the phone field.
					if (MotionEvent.ACTION_UP == event.getAction()) {
						InputNumberDialog inputDialog = new InputNumberDialog(
								mContext, R.style.dialog2);
						inputDialog.show();
					}
					return false;
				}
			});
			abslp = new LayoutParams(MyGC.addRateX(350), MyGC.addRateY(40),
					MyGC.addRateX(180), MyGC.addRateY(320));
			absMainLayout.addView(edtPhone, abslp);

			// 确认按钮
			Button btnSureLease = new Button(context);
			btnSureLease.setBackgroundResource(R.mipmap.btn_dialog);
			btnSureLease.setTag(ButtonType.SURELEASE);
			btnSureLease.setOnClickListener(this);
			btnSureLease.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setScaleX(0.9f);
						v.setScaleY(0.9f);

					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setScaleX(1);
						v.setScaleY(1);
					}
					return false;
				}
			});
			abslp = new LayoutParams(
					MyGC.addRateX(btnSureLease.getBackground()
							.getIntrinsicWidth()),
					MyGC.addRateY(btnSureLease.getBackground()
							.getMinimumHeight()),
					(mWidth - MyGC.addRateX(btnSureLease.getBackground()
							.getMinimumWidth())) / 2, mHeight
							- MyGC.addRateY(89));
			absMainLayout.addView(btnSureLease, abslp);
			Button btnBack = new Button(mContext);
			btnBack.setBackgroundResource(R.mipmap.btn_return);
			btnBack.setTag(ButtonType.RETURN);
			btnBack.setOnClickListener(this);
			abslp = new LayoutParams(
					MyGC.addRateX(btnBack.getBackground().getIntrinsicWidth() * 9 / 10),
					MyGC.addRateY(btnBack.getBackground().getIntrinsicHeight() * 9 / 10),
					MyGC.addRateX(24), MyGC.addRateY(18));
			absMainLayout.addView(btnBack, abslp);
		}

		public void onClick(View v) {
			if (v.getTag() != null)
				switch ((ButtonType) v.getTag()) {

				case RETURN:
					dismiss();
					break;
				case SURELEASE:
					if(!isLeaseing){
						isLeaseing = true;
						// Validation order: the name must be non-blank, then the phone must be
						// exactly 11 characters after trimming. Each failure shakes the field and
						// clears the guard so the user can retry.
						if (edtName.getText().toString().trim().length() < 1) {
							edtName.startAnimation(AnimationUtils.loadAnimation(
									mContext, R.anim.shake));
							isLeaseing = false;
						} else if (edtPhone.getText().toString().trim().length() != 11) {
							edtPhone.startAnimation(AnimationUtils
									.loadAnimation(mContext, R.anim.shake));
							isLeaseing = false;
						} else if (prodModifyItem != null) {
							for (int i = 0; i < listProductCash.size(); i++) {
								if (listProductCash.get(i).leaseLayout.radioLease
										.isChecked()) {
									ProdModifyItem.modifyCash = listProductCash
											.get(i).leaseLayout.txtLeaseMoney
											.getText().toString()
											+ "元/"
											+ listProductCash.get(i).leaseLayout.txtLeaseTime
													.getText().toString();
									ProdModifyItem.modifyCashId = listProductCash
											.get(i).cashId;

									break;
								}
							}
							ProdModifyItem.modifyAmount = strLeaseAccout;
							ProdModifyItem.modifyTotle = txtCountPrice.getText()
									.toString();
							ProdModifyItem.modifyName = edtName.getText().toString();
							ProdModifyItem.modifyPhone = edtPhone.getText()
									.toString();
						}
					}
					break;
				default:
					break;
				}
		}

		/**
		 * Opens the success summary for the item and amount this confirmation was built with;
		 * isModify picks the title and heading wording.
		 */
		public void showLeaseSucceedDialog(boolean isModify) {
			LeaseSucceedDialog dialog = new LeaseSucceedDialog(mContext,
					R.style.dialog, prodCashItemLease, strLeaseAccout,isModify);
			dialog.show();
		}
	}

	/**
	 * Read-only summary. It repeats the lease details plus the name and phone from the outer edit
	 * fields; any click on its single button dismisses it.
	 */
	class LeaseSucceedDialog extends Dialog implements
			android.view.View.OnClickListener {
		public LeaseSucceedDialog(Context context, int theme,
				ProductCashItem proItem, String amount, boolean isModify) {
			super(context, theme);
			getWindow().setBackgroundDrawableResource(R.mipmap.bg_dialog1);
			int mWidth = MyGC
					.addRateX(BitmapFactory.decodeResource(
							mContext.getResources(), R.mipmap.bg_dialog2)
							.getWidth());
			int mHeight = MyGC
					.addRateX(BitmapFactory.decodeResource(
							mContext.getResources(), R.mipmap.bg_dialog2)
							.getHeight());
			AbsoluteLayout absMainLayout = new AbsoluteLayout(context);
			lp = new android.view.ViewGroup.LayoutParams(mWidth, mHeight);
			getWindow().setContentView(absMainLayout, lp);
			// 标题
			TextView txtSureTitle = new TextView(context);
			setSpannableString((isModify?"修改成功":"租赁成功"), 30, Color.WHITE,
					Typeface.BOLD);
			txtSureTitle.setGravity(Gravity.CENTER_HORIZONTAL);
			txtSureTitle.setText(msp);
			abslp = new LayoutParams(mWidth, LayoutParams.WRAP_CONTENT, 0,
					MyGC.addRateY(22));
			absMainLayout.addView(txtSureTitle, abslp);
			// 前言
			TextView txtTo = new TextView(context);
			setSpannableString((isModify ? "修改信息:":"租赁信息:"), 22, Color.BLACK, Typeface.BOLD);
			txtTo.setText(msp);
			abslp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					MyGC.addRateX(40), MyGC.addRateY(90));
			absMainLayout.addView(txtTo, abslp);
			// 租赁信息
			TextView txtLeaseMessage = new TextView(context);
			// The quantity shown comes from txtAmount, while the total is computed from the amount
			// argument.
			setSpannableString("租赁的型号是: " + strProductModel + "\n租赁的数量: "
					+ txtAmount.getText().toString() + "台\n租赁的收费方式:" + proItem.cash
					+ "元/" + proItem.leaseTime + "\n共需要:"
					+ Integer.parseInt(amount) * Integer.parseInt(proItem.cash) + "元\n租赁人:"
					+ edtName.getText().toString() + "\n租赁人手机号:"
					+ edtPhone.getText().toString(), 18, Color.BLACK, Typeface.NORMAL);
			txtLeaseMessage.setText(msp);
			abslp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					MyGC.addRateX(100), MyGC.addRateY(125));
			absMainLayout.addView(txtLeaseMessage, abslp);
			Button btnSureLease = new Button(context);
			btnSureLease.setBackgroundResource(R.mipmap.btn_leaseok);
			btnSureLease.setOnClickListener(this);
			btnSureLease.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setScaleX(0.9f);
						v.setScaleY(0.9f);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setScaleX(1);
						v.setScaleY(1);
					}
					return false;
				}
			});
			abslp = new LayoutParams(
					MyGC.addRateX(btnSureLease.getBackground()
							.getIntrinsicWidth()),
					MyGC.addRateY(btnSureLease.getBackground()
							.getMinimumHeight()),
					(mWidth - MyGC.addRateX(btnSureLease.getBackground()
							.getMinimumWidth())) / 2, mHeight
							- MyGC.addRateY(89));
			absMainLayout.addView(btnSureLease, abslp);
		}

		@Override
		public void onClick(View v) {
			dismiss();
		}
	}

	/**
	 * One grid row: radio at x = 0, lease time at x = 46 units, and the price placed about a
	 * quarter of the inner dialog width to the right.
	 */
	class LeaseChargeLayout extends AbsoluteLayout {
		RadioButton radioLease;
		TextView txtLeaseTime, txtLeaseMoney;

		public LeaseChargeLayout(Context context, ProductCashItem cashItem) {
			super(context);
			radioLease = new RadioButton(context);
			abslp = new LayoutParams(MyGC.addRateX(40), MyGC.addRateY(40), 0, 0);
			addView(radioLease, abslp);
			txtLeaseTime = new TextView(context);
			setSpannableString(cashItem.leaseTime, 18, Color.BLACK,
					Typeface.NORMAL);
			txtLeaseTime.setText(msp);
			txtLeaseTime.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			abslp = new LayoutParams(MyGC.addRateX(80), MyGC.addRateY(40), MyGC.addRateX(46), 0);
			addView(txtLeaseTime, abslp);
			txtLeaseMoney = new TextView(context);
			setSpannableString(cashItem.cash + "元", 18, Color.BLACK,
					Typeface.NORMAL);
			txtLeaseMoney.setText(msp);
			txtLeaseMoney.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			abslp = new LayoutParams(MyGC.addRateX(80), MyGC.addRateY(40), MyGC.addRateX((dialogWidth - MyGC.addRateX(120)) / 4 + MyGC.addRateY(40)), 0);
			addView(txtLeaseMoney, abslp);
		}
	}

	/**
	 * Numeric keypad for the phone field. Digits are appended to the outer edtPhone, which is why
	 * the field can take input while its input type is TYPE_NULL.
	 */
	class InputNumberDialog extends Dialog implements
			android.view.View.OnClickListener {
		Context mContext;

		public InputNumberDialog(Context context, int theme) {
			super(context, theme);
			mContext = context;
			// Not cancelable, so back-press and outside taps do not close it; only the BACK and
			// SURE keys dismiss it.
			setCancelable(false);
			getWindow().getAttributes().x = MyGC.addRateX(50);
			getWindow().getAttributes().y = MyGC.addRateY(220);
			AbsoluteLayout absNumberLayout = new AbsoluteLayout(mContext);
			lp = new android.view.ViewGroup.LayoutParams(
					MyGC.addRateX(240), MyGC.addRateY(250));
			setContentView(absNumberLayout, lp);
			// Thirteen keys: indexes 0–8 and 10 are digits, 9 closes, 11 deletes the last
			// character, 12 confirms.
			String[] strNumber = { "1", "2", "3", "4", "5", "6", "7", "8", "9",
					"返回", "0", "退格", "确定" };
			for (int i = 0; i < strNumber.length; i++) {
				Button btnNumber = new Button(mContext);
				setSpannableString(strNumber[i], 20, Color.BLACK, Typeface.BOLD);
				btnNumber.setGravity(Gravity.CENTER);
				btnNumber.setText(msp);
				if (i == 9)
					btnNumber.setTag(ButtonType.BACK);
				else if (i == 11)
					btnNumber.setTag(ButtonType.CANCEL);
				else if (i == 12)
					btnNumber.setTag(ButtonType.SURE);
				else
					btnNumber.setTag(ButtonType.NUMBER);

				btnNumber.setOnClickListener(this);
				// Three-column grid of 80×50 units: key i sits at column i % 3 and row i / 3. The
				// last key (i = 12) is instead stretched full width on row 4, at y = 200 before
				// addRateY.
				abslp = new LayoutParams(MyGC.addRateX(80), MyGC.addRateY(50), MyGC.addRateX(i % 3 * 80), MyGC.addRateY(i / 3 * 50));
				if (i == strNumber.length - 1)
					abslp = new LayoutParams(MyGC.addRateX(absNumberLayout.getLayoutParams().width), MyGC.addRateY(50), 0, MyGC.addRateY(i / 3 * 50));
				absNumberLayout.addView(btnNumber, abslp);
			}
		}

		public void onClick(View v) {
			if (v.getTag() != null)
				switch ((ButtonType) v.getTag()) {
				case NUMBER:
					// Appends the key's label, which for NUMBER keys is the digit itself; the
					// phone field's LengthFilter limits the result to 11 characters.
					edtPhone.setText(edtPhone.getText().toString()
							+ ((Button) v).getText());
					break;
				case CANCEL:
					// Removes the last character, and does nothing when the field is empty.
					if (edtPhone.getText().length() > 0)
						edtPhone.setText(edtPhone
								.getText()
								.subSequence(
										0,
										edtPhone.getText().length()
												- 1));
					break;
				case SURE:
					dismiss();
					break;
				case BACK:
					dismiss();
					break;
				default:
					break;
				}
		}
	}
}
