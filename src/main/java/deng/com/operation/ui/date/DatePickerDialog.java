/*
 * Dialog that collects a start date and then an end date with one DatePicker, inflated from a
 * custom layout with two title tabs and cancel and confirm text buttons. The confirm button's
 * label doubles as the stage. While it reads "next step", a press marks the start as picked,
 * reports the picker's date with isStartDate true and switches to the end tab. While it reads
 * "confirm", a press reports the end date and dismisses, but only if the start was picked first.
 * Tapping a tab only moves the highlight and the label, and loads any stored date into the picker.
 * The picker's date survives state save and restore.
 */
package deng.com.operation.ui.date;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import deng.com.operation.R;

import java.lang.reflect.Field;

/**
 * 起止日期选择对话框
 */
public class DatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener,
		View.OnClickListener, DatePicker.OnDateChangedListener {

	/**
	 * May be null, in which case notifyListener reports nothing.
	 */
	private final OnDateSetListener listener;

	private DatePicker datePicker ;

	/**
	 * The callback used to indicate the user is done filling in the date.
	 */
	public interface OnDateSetListener {

		/**
		 * @param year The year that was set.
		 * @param monthOfYear The month that was set (0-11) for compatibility
		 *            with {@link java.util.Calendar}.
		 * @param dayOfMonth The day of the month that was set.
		 * @param isStartDate True when the start date was confirmed.
		 */
		void onDateSelected(int year, int monthOfYear, int dayOfMonth,
							boolean isStartDate);
	}

	/**
	 * @param context The context the dialog is to run in.
	 * @param callBack How the parent is notified that the date is set.
	 * @param year The initial year of the dialog.
	 * @param monthOfYear The initial month of the dialog.
	 * @param dayOfMonth The initial day of the dialog.
	 */
	public DatePickerDialog(Context context, OnDateSetListener callBack,
							int year, int monthOfYear, int dayOfMonth) {
		this(context, 0, callBack, year, monthOfYear, dayOfMonth);
	}

	/**
	 * theme参数未被使用，总是以0创建
	 */
	public DatePickerDialog(Context context, int theme,
							OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
		// Always shows the day spinner; only the seven-argument constructor can hide it.
		this(context, 0, listener, year, monthOfYear, dayOfMonth, true);
	}

	public DatePickerDialog(Context context, int theme,
							OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth,
							boolean showDaySpinner) {
		super(context, theme);
		this.listener = listener;
		this.context = getContext();
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.setIcon(0);
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.my_style_date_picker_layout, null);
		startTitle=  v.findViewById(R.id.tv_datatitle_start);
		endTitle = v.findViewById(R.id.tv_datatitle_end);
		cancelButton= v.findViewById(R.id.tv_cancel);
		confirmButton = v.findViewById(R.id.tv_queding);
		cancelButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		startTitle.setOnClickListener(this);
		endTitle.setOnClickListener(this);
		//设置dialog显示的内容为 布局文件的view
		this.setView(v);
		datePicker = v.findViewById(R.id.datePicker);

		// Sets the initial date and registers this dialog as the change listener; monthOfYear is
		// 0-11, as DatePicker expects.
		datePicker.init(year, monthOfYear, dayOfMonth, this);

		// Without the day spinner only year and month are shown. The reflection has nothing to
		// hide when the picker class has no field named mDaySpinner.
		if (!showDaySpinner) {
			 hideDaySpinner(datePicker);
		}

		adjustPickerLayout(datePicker);

	}

	/**
	 * The start must be confirmed with the next-step press before a confirm press may finish. Both
	 * flags reset to false when the dialog finishes.
	 */
	private boolean startPicked;
	private boolean endPicked;

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {


		// Re-initialises the picker with the date it just reported and keeps this dialog as its
		// listener.
		view.init(year, month, dayOfMonth, this);
	}


	private int stage = 0;
	private Context context;
	private TextView startTitle;
	private TextView endTitle;
	private TextView cancelButton;
	private TextView confirmButton;
	/**
	 * Expected as three dash-separated integers (year, month, day) that go straight to setDate.
	 * Empty means no stored date, and the picker is left as it is.
	 */
	private String startDate = "";
	private String endDate = "";


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.tv_cancel:
				DatePickerDialog.this.dismiss();
				break;

			case R.id.tv_datatitle_start:
				// Start tab: load any stored start date, highlight this tab with the primary color
				// and label the button "next step" so the next confirm press advances the stage.
				if(!startDate.equals("")){
					String[] sd = startDate.split("-");
					setDate(Integer.parseInt(sd[0]), Integer.parseInt(sd[1]), Integer.parseInt(sd[2]));
				}
				int grey = getContext().getResources().getColor(R.color.grey_d9);
				int active = getContext().getResources().getColor(R.color.colorPrimary);
				startTitle.setTextColor(Color.WHITE);
				startTitle.setBackgroundColor(active);
				endTitle.setTextColor(grey);
				endTitle.setBackgroundColor(Color.WHITE);
				cancelButton.setText("取消");
				confirmButton.setText("下一步");
				break;
			// End tab: the mirror image, with the button labelled "confirm", so a press from here
			// tries to finish even if next step was never pressed.
			case R.id.tv_datatitle_end:
				if(!endDate.equals("")){
					String[] se = endDate.split("-");
					setDate(Integer.parseInt(se[0]), Integer.parseInt(se[1]), Integer.parseInt(se[2]));
				}
				int grey2 = getContext().getResources().getColor(R.color.grey_d9);
				int active2 = getContext().getResources().getColor(R.color.colorPrimary);
				startTitle.setTextColor(grey2);
				startTitle.setBackgroundColor(Color.WHITE);
				endTitle.setTextColor(Color.WHITE);
				endTitle.setBackgroundColor(active2);
				cancelButton.setText("取消");
				confirmButton.setText("确定");
				break;
			case R.id.tv_queding:
				// The label text is compared literally, so these strings must match exactly those
				// set in the tab branches.
				if(confirmButton.getText().toString().equals("下一步")){
					confirmButton.setText("确定");
					int grey3 = getContext().getResources().getColor(R.color.grey_d9);
					int active3 = getContext().getResources().getColor(R.color.colorPrimary);
					startTitle.setTextColor(grey3);
					startTitle.setBackgroundColor(Color.WHITE);
					endTitle.setTextColor(Color.WHITE);
					endTitle.setBackgroundColor(active3);
					startPicked = true;
					// The start date is reported before the picker moves to any stored end date,
					// so the picker still holds the start value.
					notifyListener(true);
					if(!endDate.equals("")){
						String[] se = endDate.split("-");
						setDate(Integer.parseInt(se[0]), Integer.parseInt(se[1]), Integer.parseInt(se[2]));
					}
				}else if(confirmButton.getText().toString().equals("确定")) {
					// Example: open the dialog, tap the end tab and press confirm. endPicked
					// becomes true but startPicked is still false, so a toast asks for the start
					// date and the dialog stays open.
					endPicked = true;
					if (startPicked && endPicked){
						startPicked = false;
						endPicked = false;
						dismiss();
						notifyListener(false);
					}else{
						Toast.makeText(context, "起始日期尚未选择，请选择起始日期。", Toast.LENGTH_SHORT).show();
					}
				}

				break;

		}
	}

	/**
	 * Works on the platform picker's internal view tree: its first child group, and that group's
	 * first child, whose id is compared with system ids looked up by name. A missing group or
	 * child returns early, and when neither id matches nothing changes.
	 */
	private void adjustPickerLayout(DatePicker dp) {
		ViewGroup group = (ViewGroup) dp.getChildAt(0);
		if (group == null)
			return;

		View spinner = group.getChildAt(0);
		if (spinner == null)
			return;

		//系统日期选择布局的id
		int daySpinnerId = DatePickerDialog.this.getContext().getResources().getIdentifier("day_picker_selector_layout", "id", "android");
		//系统日期头部的id
		int headerId = DatePickerDialog.this.getContext().getResources().getIdentifier("date_picker_header", "id", "android");

		// Calendar-style layout: hide the day selector, then make the group, its second child and
		// that child's first child wrap their content so what remains is not stretched.
		if (daySpinnerId == spinner.getId()) {
			//隐藏该布局
			spinner.setVisibility(View.GONE);

			//宽度改为自适应
			ViewGroup.LayoutParams dpLayout = group.getLayoutParams();
			dpLayout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			group.setLayoutParams(dpLayout);

			group = (ViewGroup) group.getChildAt(1);
			dpLayout = group.getLayoutParams();
			dpLayout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			group.setLayoutParams(dpLayout);

			spinner = group.getChildAt(0);
			dpLayout = spinner.getLayoutParams();
			dpLayout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			spinner.setLayoutParams(dpLayout);
		}
		else if (headerId == spinner.getId()) {
			//隐藏顶部
			spinner.setVisibility(View.GONE);
		}
	}

	private void hideDaySpinner(DatePicker mDatePicker) {
		// getDeclaredFields sees only the fields declared on the picker's runtime class, not
		// inherited ones.
		Field[] mFields = mDatePicker.getClass().getDeclaredFields();
		for (Field field : mFields) {
			if ("mDaySpinner".equals(field.getName())) {
				field.setAccessible(true);
				Object dayPicker = new Object();
				try {
					dayPicker = field.get(mDatePicker);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				((View) dayPicker).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button reports, and it reports an end date without the two-stage
		// check.
		if (which == BUTTON_POSITIVE)
			notifyListener(false);
	}

	/**
	 * The month is 0-11, as DatePicker.updateDate takes it.
	 */
	public void setDate(int year, int monthOfYear, int dayOfMonth) {
		datePicker.updateDate(year, monthOfYear, dayOfMonth);
	}

	private void notifyListener(boolean isStartDate) {
		if (listener != null) {

			// Clearing focus commits any value still being typed into a spinner before the date is
			// read.
			datePicker.clearFocus();
			listener.onDateSelected(datePicker.getYear(),
					datePicker.getMonth(), datePicker.getDayOfMonth(), isStartDate);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		// These keys must match the ones read in onRestoreInstanceState.
		state.putInt("year", datePicker.getYear());
		state.putInt("month", datePicker.getMonth());
		state.putInt("day", datePicker.getDayOfMonth());
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		final int year = savedInstanceState.getInt("year");
		final int month = savedInstanceState.getInt("month");
		final int day = savedInstanceState.getInt("day");
		// Uses init rather than updateDate so that this dialog stays the change listener.
		datePicker.init(year, month, day, this);
	}
}
