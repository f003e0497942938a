/*
 * Shows a read-only list of previously reported defects, parsed from an XML string held as the
 * field's data. paint() reparses that string into mDefectList, clears the view and inflates one
 * row per defect. The lower lines of each row depend on whether the defect was repaired, marked as
 * not needing repair, or neither. getFieldValidateData() supplies the XML, falling back to the
 * form field's label when there is no original field data. The parsed list is handed out as is
 * through getAllReportedDefects(), and the editing and dialog methods of the field contract do
 * nothing here.
 */
package com.dorderix.messaging.view.form.field;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.common.inspect.Defect;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.view.form.IBaseFormFieldView;
import com.dorderix.messaging.contract.view.form.IFormReportedDefectFieldView;
import com.dorderix.messaging.form.FormField;
import com.dorderix.utility.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FormReportedDefectFieldView extends BaseFormFieldView implements IFormReportedDefectFieldView {
	
	/**
	 * Element names are matched case-insensitively against the children of each ReportedDefect
	 * element.
	 */
	private static final String NODE_ELEMENT_REPORTED_DEFECT = "ReportedDefect";
	private static final String NODE_ELEMENT_REPORTED_DEFECT_DEFECTCERTIFIEDSID = "DefectCertifiedSid";
	private static final String NODE_ELEMENT_REPORTED_DEFECT_NAME = "Name";
	private static final String NODE_ELEMENT_REPORTED_DEFECT_COMMENT = "Comment";
	private static final String NODE_ELEMENT_REPORTED_DEFECT_REPAIRESTATUS = "RepairStatus";
	private static final String NODE_ELEMENT_REPORTED_DEFECT_CERTIFYSTATUS = "CertifyStatus";
	private static final String NODE_ELEMENT_REPORTED_DEFECT_REPAIRDATE = "RepairDate";
	private static final String NODE_ELEMENT_REPORTED_DEFECT_REPAIRBY = "RepairBy";
	private static final String NODE_ELEMENT_REPORTED_DEFECT_WORKPERFORMED = "WorkPerformed";
	private static final String NODE_ELEMENT_REPORTED_DEFECT_OTHERDEFECTS = "OtherDefects";
	private static final String NODE_ELEMENT_REPORTED_DEFECT_SEVERITY = "Severity";
	private static final String NODE_ELEMENT_REPORTED_DEFECT_REPAIR_NOT_REQUIRED_COMMENT = "RepairNotRequiredComment";
	
	/**
	 * Row title format, e.g. name "Brakes" and comment "Worn" give ">>Brakes: Worn".
	 */
	private static final String DEFECT_NAME = ">>%1$s: %2$s";
	
	/**
	 * Refilled on every paint(); getAllReportedDefects() returns this same list instance.
	 */
	private List<Defect> mDefectList = new ArrayList<Defect>();
	private final Context mContext;
	
	public FormReportedDefectFieldView(Context context, FormField field, IFormFieldData fieldData, int fieldDataIndex) {
		super(context, field, fieldData, fieldDataIndex);
		this.mContext = context;
	}

	@Override
	public void paint() {
		initData();
		
		// Old rows are removed first, so painting again does not duplicate them.
		removeAllViews();
		
		LayoutInflater inflater = LayoutInflater.from(mContext);
		this.setOrientation(LinearLayout.VERTICAL);
		for (Defect defect : mDefectList) {
			paintOneDefect(defect, inflater);
		}
	}

	private void paintOneDefect(Defect defect, LayoutInflater inflater) {
		// Inflated without a parent; the row is attached to this view only at the end of the
		// method.
		View mainInfo =  inflater.inflate(R.layout.messaging_field_inspection_reported_defect, null);
		TextView mTxtName = (TextView) mainInfo.findViewById(R.id.messaging_label_name);
		
		// The three info lines reuse one layout, so each has name and value views with the same
		// ids, and these are looked up inside each line.
		View mDateInfo = mainInfo.findViewById(R.id.messaging_label_date);
		View mMechancInfo = mainInfo.findViewById(R.id.messaging_label_user);
		View mCommentInfo = mainInfo.findViewById(R.id.messaging_label_comment);
		
		TextView mDateNameView = (TextView) mDateInfo.findViewById(R.id.messaging_label_name);
		TextView mMechancNameView = (TextView) mMechancInfo.findViewById(R.id.messaging_label_name);
		TextView mCommentNameView = (TextView) mCommentInfo.findViewById(R.id.messaging_label_name);
		
		TextView mDateValueView = (TextView) mDateInfo.findViewById(R.id.messaging_value);
		TextView mMechancValueView = (TextView) mMechancInfo.findViewById(R.id.messaging_value);
		TextView mCommentValueView = (TextView) mCommentInfo.findViewById(R.id.messaging_value);
		
		mDateNameView.setText(mContext.getString(R.string.inspection_hos_previous_inspection_viewer_repair_date));
		mMechancNameView.setText(mContext.getString(R.string.inspection_hos_previous_inspection_viewer_mechanics));
		mCommentNameView.setText(mContext.getString(R.string.inspection_hos_previous_inspection_viewer_comments));
		
		// main data part
		mTxtName.setText(String.format(DEFECT_NAME, defect.getDefectName(), StringUtils.notNullStr(defect.getComment())));
		

		// The first matching case wins: repaired, then repair not required, then neither.
		if(defect.isRepaired()){
			mDateInfo.setVisibility(View.VISIBLE);
			mMechancInfo.setVisibility(View.VISIBLE);
			mCommentInfo.setVisibility(View.VISIBLE);
			
			mDateValueView.setText(StringUtils.notNullStr(defect.getRepairDate()));
			mMechancValueView.setText(StringUtils.notNullStr(defect.getRepairBy()));
			mCommentValueView.setText(StringUtils.notNullStr(defect.getWorkPerformed()));
			
		} else if(defect.isRepairNotRequired()){
			// The date line is hidden, the mechanic line's label is replaced by the not-required
			// text with an empty value, and the comment line shows the not-required comment.
			mDateInfo.setVisibility(View.GONE);
			mMechancInfo.setVisibility(View.VISIBLE);
			mCommentInfo.setVisibility(View.VISIBLE);
			
			mMechancNameView.setText(mContext.getString(R.string.inspection_hos_previous_inspection_viewer_repair_not_required));
			
			mMechancValueView.setText("");
			mCommentValueView.setText(StringUtils.notNullStr(defect.getRepairNotRequiredComment()));
		} else {
			// In the remaining case only the comment line stays visible, with its label changed to
			// the no-record-of-repair text and an empty value.
			mDateInfo.setVisibility(View.GONE);
			mMechancInfo.setVisibility(View.GONE);
			mCommentInfo.setVisibility(View.VISIBLE);
			
			mCommentNameView.setText(R.string.inspection_hos_previous_inspection_viewer_no_record_of_repair);
			mCommentValueView.setText("");
		}
		this.addView(mainInfo);
	}
	
	private void initData() {
		parseDefectsData();
	}
	
	private void parseDefectsData() {
		// The string is converted to bytes below with the platform default charset.
		String xml = (String) getFieldValidateData();
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// reject DOCTYPE declarations so no external entities are resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// the parser does not support this feature; keep its defaults
		}
		// Cleared before parsing, so a parse or read failure caught below leaves the list empty.
		mDefectList.clear();
		try {
			// parse
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(new ByteArrayInputStream(xml.getBytes()));
			Element root = dom.getDocumentElement();
			// Finds ReportedDefect elements at any depth under the root, in document order.
			NodeList items = root.getElementsByTagName(NODE_ELEMENT_REPORTED_DEFECT);

			if (items != null) {
				int num = items.getLength();
				for (int i = 0; i < num; i++) {
					Element item = (Element) items.item(i);
					Defect defect = new Defect();
					NodeList children = item.getChildNodes();
					int count = children.getLength();
					for (int j = 0; j < count; j++) {
						Node node = children.item(j);
						NodeList subNodes = node.getChildNodes();
						// Children without child nodes, such as empty elements or text between
						// elements, are skipped.
						if(subNodes == null || subNodes.getLength() < 1){
							continue;
						}
						// Only the first child's text is used, e.g. <Name>Brakes</Name> gives
						// "Brakes".
						String value = subNodes.item(0).getTextContent();
                        String tagName = ((Element) node).getTagName();
						if (NODE_ELEMENT_REPORTED_DEFECT_NAME.equalsIgnoreCase(tagName)) {
							defect.setDefectName(value);
						} else if (NODE_ELEMENT_REPORTED_DEFECT_COMMENT.equalsIgnoreCase(tagName)) {
							defect.setComment(value);
						} else if (NODE_ELEMENT_REPORTED_DEFECT_REPAIRESTATUS.equalsIgnoreCase(tagName)) {
							// Status and severity values are converted to a byte, with 0 passed as
							// the fallback.
							defect.setRepairStatus(StringUtils.toByte(value, (byte) 0));
						} else if (NODE_ELEMENT_REPORTED_DEFECT_CERTIFYSTATUS.equalsIgnoreCase(tagName)) {
							defect.setCertifiedStatus(StringUtils.toByte(value, (byte) 0));
						} else if (NODE_ELEMENT_REPORTED_DEFECT_REPAIRDATE.equalsIgnoreCase(tagName)) {
							defect.setRepairDate(value);
						}else if (NODE_ELEMENT_REPORTED_DEFECT_REPAIRBY.equalsIgnoreCase(tagName)) {
							defect.setRepairBy(value);
						}else if (NODE_ELEMENT_REPORTED_DEFECT_WORKPERFORMED.equalsIgnoreCase(tagName)) {
							defect.setWorkPerformed(value);
						}else if (NODE_ELEMENT_REPORTED_DEFECT_OTHERDEFECTS.equalsIgnoreCase(tagName)) { // OtherDefects is ignored
						}else if(NODE_ELEMENT_REPORTED_DEFECT_SEVERITY.equalsIgnoreCase(tagName)){
							defect.setSeverity(StringUtils.toByte(value, (byte) 0));
						} else if(NODE_ELEMENT_REPORTED_DEFECT_DEFECTCERTIFIEDSID.equalsIgnoreCase(tagName)){
							defect.setDefectCertifiedSid(value);
						} else if(NODE_ELEMENT_REPORTED_DEFECT_REPAIR_NOT_REQUIRED_COMMENT.equalsIgnoreCase(tagName)){
							defect.setRepairNotRequiredComment(value);
						}
					}
					// A defect is added even when none of its children matched a known tag.
					mDefectList.add(defect);
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setBackground(int id) {
		// The given id is applied directly as a background resource.
		setBackgroundResource(id);
	}

	@Override
	public void setText(String value) {
	}

	@Override
	public Object getFieldValidateData() {
		IFormFieldData originalData = getOriginalFormFieldData();
		if (originalData == null) {
			// Without original data, the field's label is used as the XML source.
			return getFormField().getLabel();
		} else {
			return originalData.getFieldData();
		}
	}

	@Override
	public boolean isFieldFocus() {
		return this.hasFocus();
	}

	@Override
	public void setFieldFocus() {
		this.requestFocus();
	}

	@Override
	public void closeDialog() {
	}

	@Override
	public boolean isDialogShowing() {
		return false;
	}

	@Override
	public void showDialog() {
	}

	@Override
	public void clearFieldData() {
	}
	
	// Implementation of IFormReportedDefectFieldView
	@Override
	public List<Defect> getAllReportedDefects() {
		// The live list is returned, so its contents change on the next paint().
		return mDefectList;
	}
	 
	@Override
	public IBaseFormFieldView.FormFieldViewType getFormFieldViewType() {
		return IBaseFormFieldView.FormFieldViewType.FormReportedDefectFieldView;
	}
	 
	@Override
	public int setCustomFieldBackground(int colorType) {
		// No background is applied; the incoming colour type is returned unchanged.
		return colorType;
	}
}
