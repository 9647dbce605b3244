/*
 * Shows the request types of one service as a grid of buttons and opens the form or card screen
 * for the one chosen. onCreate and onNewIntent read the service and notification extras; a
 * background task then loads the list, and resetScreen builds the grid. A button tap, or arriving
 * from a notification that carries a pdfid, stores the entry in processData and asks the server
 * for its state through DataComm. CommCall parses the reply, may show a consent dialog whose
 * answer is sent back, and then nextPage chooses between a status dialog, CardActivity and
 * ProcessActivity. For card services, checkImageFile waits for image fields to load before the
 * form opens.
 */
package com.belmelia.comunidade.activities.process;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belmelia.comunidade.BuildConfig;
import com.belmelia.comunidade.R;
import com.belmelia.comunidade.activities.NavigationDrawerActivityBase;
import com.belmelia.comunidade.connect.DataComm;
import com.belmelia.comunidade.connect.DataList;
import com.belmelia.comunidade.connect.ProcessXml;
import com.belmelia.comunidade.data.DBHelper;
import com.belmelia.comunidade.globals.Globals;
import com.belmelia.comunidade.layouts.SquareButton;
import com.belmelia.comunidade.listadapters.MainRowProcesses;
import com.belmelia.comunidade.listeners.ICommFeedback;
import com.belmelia.comunidade.services.ImageFile;
import com.belmelia.comunidade.services.ProcessData;
import com.belmelia.comunidade.services.ProcessDataFields;
import com.belmelia.comunidade.services.ServiceData;
import com.belmelia.comunidade.utils.ColorUtils;
import com.belmelia.comunidade.utils.CustomToastUtils;
import com.belmelia.comunidade.utils.HtmlUtils;
import com.belmelia.comunidade.utils.ImageUtils;
import com.belmelia.comunidade.utils.LoadingPanelUtil;
import com.belmelia.comunidade.utils.NetworkUtils;
import com.belmelia.comunidade.utils.PreferencesUtil;
import com.belmelia.comunidade.utils.Utils;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ProcessesActivity extends NavigationDrawerActivityBase implements ICommFeedback {

	/**
	 * Filled on the background thread of prepareProcessesTask and read by resetScreen, which runs
	 * on the UI thread.
	 */
	List<ProcessData> entries;
	private String entry = "";
	private ServiceData father;
	/**
	 * The request type currently being handled. It is set by a tap or by prepareNotify, and
	 * CommCall replaces it with the server's copy; nextPage, checkImageFile and openProcess all
	 * read it.
	 */
	private ProcessData processData;
	/**
	 * A non-empty pdfid in a notification makes prepareNotify fetch the server state, just as a
	 * tap does.
	 */
	private String pdfid;
	private String requesttypeid;
	private String requestid;
	private String messageResult;
	private boolean fromNotify = false;

	 /**
	  * Number of image fields still loading in checkImageFile. Each timer decrements it on
	  * success, and the timer that brings it to zero opens the form.
	  */
	 private int pending = 0;
	 /**
	  * Holds only the timer created last.
	  */
	 private CountDownTimer countDownTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_processes);

		Utils.setPageImages(this);

		// The extras must be read before the task starts, because the task uses father.
		startProcess(getIntent());

		new prepareProcessesTask().execute();

		Globals.openApplicationStream();

		// Without a network connection the screen closes with a message, even though the load task
		// has already been started.
		if (!NetworkUtils.networkAvailable())
			Utils.finishAndClose(this, getString(R.string.content_exclusive_internet), true);
	}

	/**
	 * The extras are re-read and the list is loaded again, as the intent may name another service
	 * (the drawer's choice).
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		startProcess(intent);
		new prepareProcessesTask().execute();
	}

	private void startProcess(Intent intent) {
		Bundle bundle = intent.getExtras();
		// The intent must carry extras that include "servicedata"; father is used without a null
		// check by the task, the grid and nextPage.
		this.father = (ServiceData) bundle.getSerializable("servicedata");
		this.pdfid = bundle.getString("pdfid", "");
		this.requesttypeid = bundle.getString("requesttypeid", "");
		this.requestid = bundle.getString("requestid", "");
		this.messageResult = bundle.getString("message_result", "");
		this.fromNotify = bundle.getBoolean("fromNotify", false);
	}

	private void resetScreen() {
		// An empty or null list shows the no-results message instead of the grid.
		if (entries != null && entries.size() != 0) {

			// Entries are grouped into rows, and each row supplies a left and a right entry to
			// getView.
			ProcessesGridAdapter adapter = new ProcessesGridAdapter(this, MainRowProcesses.build(entries, 1));

			ListView list = findViewById(R.id.list);
			TextView txtTitle = findViewById(R.id.txtTitle);
			
			txtTitle.setText(father.getTitle());
			ColorUtils.setTitleColor(txtTitle, father, "pedidos");
			
			list.setDividerHeight(0);
			list.setAdapter(adapter);

			LoadingPanelUtil.hidePanel(this);

			// The notification is handled only once the list exists, because prepareNotify
			// searches it.
			if (fromNotify) {
				prepareNotify();
			}

		} else {

			View msgNoResults = findViewById(R.id.no_results_message);
			if (msgNoResults.getVisibility() == View.GONE) {
				msgNoResults.setVisibility(View.VISIBLE);
			}

			LoadingPanelUtil.hidePanel(this);
		}
	}

	private void prepareNotify() {

		ProcessData notified = null;

		// The first entry whose id equals the notified requesttypeid is taken.
		for (ProcessData request : entries) {
			if (request.getId().equals(requesttypeid)) {
				notified = request;
				break;
			}
		}

		// There are three outcomes. With a pdfid, the state is fetched just as for a tap. Without
		// one, a dialog shows message_result, or the title with a fixed status text when that is
		// empty. With no matching entry, an error toast is shown.
		if (notified != null && pdfid != null && !pdfid.isEmpty()) {
			this.processData = notified;

			getRequestsType(notified.getId());

		} else if (notified != null) {
			String msg = messageResult.isEmpty() ? notified.getTitle() + " em estado de processamento." : messageResult;

			AlertDialog dialog = getDefaultDialog(msg, false, true);
			dialog.show();
		} else {
			CustomToastUtils.getInstance().makeToast(getApplicationContext(), getString(R.string.error_found_call_entity), Toast.LENGTH_LONG);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Globals.setCurrentActivity(this);
	}

	private void getRequestsType(String id) {
		DataComm.getRequestsType(this, id);
	}

	private void setRequestTypeAuthorization(String id, String code) {
		DataComm.setRequestTypeAuthorization(this, PreferencesUtil.getCustomer(this), id, code);
	}

	private void checkConsent(final ProcessData processData) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);

		View v =  View.inflate(this, R.layout.alertdialog_consent, null);
		WebView consentTxt = v.findViewById(R.id.webview);
		consentTxt.getSettings().setSupportZoom(true);
		consentTxt.getSettings().setBuiltInZoomControls(false);
		consentTxt.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		consentTxt.getSettings().setLoadWithOverviewMode(true);
		consentTxt.getSettings().setUseWideViewPort(true);
		consentTxt.getSettings().setJavaScriptEnabled(true);
		consentTxt.setBackgroundColor(ColorUtils.getColor("#00000000"));
		consentTxt.setPadding(0, 0, 0, 0);

		String htmlText = HtmlUtils.wrap(processData.getMsgAuthorization());

		// The HTML is passed to loadData base64-encoded, so characters such as '#' or '%' are not
		// read as URL syntax.
		byte[] data = htmlText.getBytes();
		String base64 = Base64.encodeToString(data, Base64.DEFAULT);
		consentTxt.loadData(base64, "text/html; charset=utf-8", "base64");

		// The dialog cannot be cancelled, so the user must answer. Yes sends "S" and no sends "N";
		// CommCall carries on only after a successful "S".
		dlg.setCancelable(false).setView(v);

		dlg.setPositiveButton("Sim", new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				setRequestTypeAuthorization(processData.getId(), "S");
			}
		});
		dlg.setNegativeButton("N\u00e3o", new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				setRequestTypeAuthorization(processData.getId(), "N");
			}
		});

		AlertDialog alert = dlg.create();
		alert.show();

	}

	private void nextPage() {
		// For card services: with no approved type, or with a pending local request, either the
		// pending dialog is shown or checkImageFile runs. Type "P" or "R" shows the result
		// message, and confirming it runs checkImageFile. Any other type opens the card. All other
		// services go straight to checkImageFile.
		if (father.getType().equals("cartao")) {
			if (processData.getCurrentRequestApprovedType() == null
					|| processData.getCurrentRequestApprovedType().isEmpty() 
					|| isRequestPending()) {
				if (isRequestPending()) {
					processDialog(processData.getTitle() + " em estado de processamento.", true);
				} else {
					checkImageFile();
				}
			} else if (processData.getCurrentRequestApprovedType().equals("P")
					|| processData.getCurrentRequestApprovedType().equals("R")) {
				if (processData.getResultMsg() != null && !processData.getResultMsg().isEmpty()) {
					processDialog(processData.getResultMsg(), false);
				}
			} else {
				openCard(processData, father, processData.getPdfID());
			}
		} else {
			checkImageFile();
		}
	}

	/**
	 * With isPending true, confirming only closes the dialog. Otherwise confirming continues to
	 * checkImageFile.
	 */
	private void processDialog(String message, final boolean isPending) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.warning);
		dlg.setMessage(message);

		dlg.setNeutralButton(R.string.confirmation, new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (!isPending) {
					checkImageFile();
				}
				dialog.dismiss();
			}
		});

		AlertDialog alert = dlg.create();
		alert.show();
	}

	private void checkImageFile() {

		boolean isEditing = false;
		// Reset on every call, so the count reflects only the timers started by this call.
		pending = 0;

		if (father.getType().equals("cartao")) {
			for (final ProcessDataFields pdf : processData.getFields()) {
				// Only image fields with a value are checked, and a single one is enough to mark
				// the form as editing.
				if (pdf.getType().equals(BuildConfig.PROCESS_TYPE_IMAGE) && !pdf.getFieldValue().isEmpty()) {
					isEditing = true;

					final ImageFile imageFile = new ImageFile(pdf.getFieldValue(), "jpeg");
					if (!imageFile.isLoaded()) {
						final AlertDialog progressDialog = getDefaultDialog(getString(R.string.wait_a_moment, processData.getTitle()), false, false);
						pending++;

						// Poll until the image is loaded, giving up after a few attempts
						countDownTimer = new CountDownTimer(2000, 1000) {
							private int times = 0;

							@Override
							public void onTick(long millisUntilFinished) { }

							@Override
							public void onFinish() {
								if (times < 5) {
									if (imageFile.isLoaded()) {
										// The loaded file path is stored in the field, so the form
										// receives it through processData.
										pdf.setValue(imageFile.getFilePath());

										if (progressDialog.isShowing()) {
											progressDialog.dismiss();
										}

										cancel();

										// The form opens once the last pending image is loaded.
										if (--pending == 0)
											openProcess(true);

									} else {
										times++;
										start();
									}

								} else {
									cancel();

									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}

									// On timeout pending is not decremented, so this call does not
									// open the form.
									AlertDialog errorDialog = getDefaultDialog(getString(R.string.error_found_call_entity), false, true);
									errorDialog.show();
								}
							}
						};

						progressDialog.show();
						countDownTimer.start();
					} else {
						// An image that is already loaded is assigned at once and is not counted
						// in pending.
						pdf.setValue(imageFile.getFilePath());
					}
				}
			}
		}

		// With images still loading, the timers open the form once they are loaded.
		if (pending == 0)
			openProcess(isEditing);
	}

	/**
	 * The dialog cannot be cancelled. checkImage and dismiss both set the neutral button; if both
	 * are true the later one, which only dismisses, wins. With both false the dialog has no button
	 * and closes only from code, as the progress dialog in checkImageFile does.
	 */
	private AlertDialog getDefaultDialog(String message, boolean checkImage, boolean dismiss) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.warning);
		dlg.setMessage(message);
		dlg.setCancelable(false);

		if (checkImage) {
			dlg.setNeutralButton(R.string.confirmation, new OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					checkImageFile();
				}
			});
		}

		if (dismiss) {
			dlg.setNeutralButton(R.string.confirmation, new OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
		}

		return dlg.create();
	}

	private void openProcess(boolean isEditing) {
		Intent i = new Intent(this, ProcessActivity.class);
		i.putExtra("processdata", processData);
		i.putExtra("servicedata", father);
		i.putExtra("editing", isEditing);

		startActivity(i);
	}

	private void openCard(ProcessData processData, ServiceData servicedata, String pdfid) {
		Intent i = new Intent(this, CardActivity.class);
		i.putExtra("processdata", processData);
		i.putExtra("servicedata", servicedata);
		i.putExtra("pdfid", pdfid);

		startActivity(i);
	}
	
	private boolean isRequestPending() {
		// True when DBHelper returns any request for this type's id with the first argument set to
		// true.
		return !DBHelper.get().getRequests(true, processData.getId()).isEmpty();
	}

	@Override
	public void CommCall(String command, boolean success, Object result) {

		// Only a successful consent reply of "S" moves on; "N" or a failure stops here.
		if (success && command.equals("setrequesttypeauthorization")) {
			if (result.equals("S")) {
				getMainNextPage();
			}
		}

		if (command.equals("getrequeststype")) {
			if (success) {
				// These two reply strings mark an invalid device: only a toast is shown and
				// navigation stops.
				if ("NO DEVICENOTVALID".equals(result) || "DEVICENOTVALID".equals(result)) {
					CustomToastUtils.getInstance().makeToast(this, getString(R.string.cartao_erro_no_deviceid), Toast.LENGTH_SHORT);
				} else {
					Document doc = ProcessXml.getDocumentFromXmlString((String) result);
					if (doc != null) {
						// Only the first request node is read, and it replaces processData only if
						// its id matches the current type; replies for another type are ignored.
						Node data = ProcessXml.getNode(doc, "/data/requests/request");
						if (data != null) {
							String rtId = ProcessXml.get(data, "id");
							if (String.valueOf(processData.getId()).equals(rtId)) {
								processData = new ProcessData(data);
								// Consent is asked only when authorization is "S" and there is a
								// message to show; otherwise navigation continues directly.
								if (processData.getIsAuthorization().equals("S") && !processData.getMsgAuthorization().isEmpty()) {
									// Dialog and navigation work is posted with runOnUiThread, so
									// it runs on the UI thread whichever thread delivers CommCall.
									runOnUiThread(new Runnable() {
										public void run() {
											checkConsent(processData);
										}
									});
								} else {
									getMainNextPage();
								}
							}
						}
					}
				}
			} else {
				// When the state request fails, other services go on with the local data, while
				// card services close the screen.
				if (!father.getType().equals("cartao")) {
					getMainNextPage();
				} else {
					Utils.finishAndClose(this, getString(R.string.unable_to_comunicate_server), true);
				}
			}
		}
	}

	private void getMainNextPage() {
		runOnUiThread(new Runnable() {
			public void run() {
				nextPage();
			}
		});
	}

	/***********************************************************************************
	 * Adapter
	 ***********************************************************************************/
	public class ProcessesGridAdapter extends ArrayAdapter<MainRowProcesses> {
		private final Activity context;
		private List<MainRowProcesses> items = null;

		ProcessesGridAdapter(Activity context, List<MainRowProcesses> items) {
			super(context, R.layout.listprocesses, items);
			this.items = items;
			this.context = context;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = context.getLayoutInflater();
			View rowView = inflater.inflate(R.layout.listmain, parent, false);

			Utils.setDividersColor(rowView, "pedidos");
			
			// Passing div as 0 leaves the dividers untouched for both buttons.
			setButton(rowView, items.get(position).getLeft(), R.id.btnItemLeft, 0, position);
			setButton(rowView, items.get(position).getRight(), R.id.btnItemRight, 0, position);

			return rowView;
		}

		private void setButton(View rowView, final ProcessData data, int id, int div, final int position) {
			SquareButton btn = rowView.findViewById(id);

			// A null side of a row, such as the right side of an odd last row, hides its button.
			if (data != null) {

				btn.setSelected(true);
				btn.setText(data.getTitle());

				// A non-empty entry color is parsed with white as the fallback; otherwise the
				// service's label color is used.
				if (!data.getColor().equals("")) {
					btn.setTextColor(ColorUtils.getColor(data.getColor(), Color.WHITE));
				} else {
					ColorUtils.setLabelColor(btn, father, "pedidos");
				}

				if (div != 0) {
					rowView.findViewById(div).setVisibility(View.VISIBLE);
				}

				btn.setVisibility(View.VISIBLE);

				
				if (data.getImageFiles() != null && data.getImageFiles().size()>0) {
					data.getImageFiles().get(0).load(ImageUtils.getButtonImageSetter(btn));
				}
				
				// The row at the last position has its side dividers hidden.
				if (position >= items.size() - 1) {
					rowView.findViewById(R.id.divider_left).setVisibility(View.GONE);
					rowView.findViewById(R.id.divider_right).setVisibility(View.GONE);
				}

				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// The tap stores the chosen entry before fetching its state, because
						// CommCall and nextPage read processData.
						processData = data;

						getRequestsType(processData.getId());
					}
				});

			} else {
				if (div != 0) {
					rowView.findViewById(div).setVisibility(View.GONE);
				}

				btn.setVisibility(View.GONE);
			}
		}
	}

	private class prepareProcessesTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {

			// The drawer and the list are both built from father. The list key is "id" followed by
			// the service id, so id 7 gives "id7".
			onCreateDrawer(father);

			entries = DataList.getProcesses("id"+father.getId());

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// onPostExecute runs on the UI thread, so resetScreen can update the views.
			resetScreen();
		}
	}
}
