package com.dalsabex.common;

import com.dalsabex.utilities.SimJTextField;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JSlider;

/**
 * One tag of a line-based XML-like format; type decides which fields matter. Start and end tags
 * use only tagName, while value tags also carry valueName, value, valueEnabled and an optional
 * valueVersion.
 */
public class XMLTag {

	public int type;
	public static final int TAG_TYPE_START = 0;
	public static final int TAG_TYPE_END = 1;
	public static final int TAG_TYPE_VALUE = 2;
	public static final int TAG_TYPE_INVALID = 3;
	
	public String tagName;
	public String valueName;
	public String valueVersion;		//optional version number
	public String value;
	public boolean valueEnabled;   
		

	
	//constructor to create tag start or end type
	public XMLTag(int inType, String inTagName) {
		this.type = inType;
		this.tagName = inTagName;
		
		this.valueName = null;
		this.valueVersion = null;
		this.value = null;
		this.valueEnabled = false;
	}
	
	//constructor to create value type - most general version
	public XMLTag(String inTagName, String inValueName, String inValue) {
		this.type = TAG_TYPE_VALUE;
		this.tagName = inTagName;
		this.valueName = inValueName;
		this.value = inValue;
		this.valueEnabled = true;
	}
	
	//constructor to create value type with value version
	public XMLTag(String inTagName, String inValueName, String inValue, String inValueVersion) {
		this.type = TAG_TYPE_VALUE;
		this.tagName = inTagName;
		this.valueName = inValueName;
		this.value = inValue;
		this.valueVersion = inValueVersion;
		this.valueEnabled = true;
	}
	
	//constructor to create SimJTextfield tag value type
	public XMLTag(SimJTextField tf) {
		this.type = TAG_TYPE_VALUE;
		this.tagName = "SimJTextField";
		this.valueName = tf.getName();
		this.value = tf.getText();
		this.valueEnabled = true;
	}
	
	//constructor to create SimJTextfield tag value type with enabled flag
	public XMLTag(SimJTextField tf, boolean inEnabled) {
		this.type = TAG_TYPE_VALUE;
		this.tagName = "SimJTextField";
		this.valueName = tf.getName();
		this.value = tf.getText();
		this.valueEnabled = inEnabled;
	}
	
	//constructor to create JComboBox tag value type
	public XMLTag(JComboBox cb) {
		this.type = TAG_TYPE_VALUE;
		this.tagName = "JComboBox";
		this.valueName = cb.getName();
		this.value = cb.getSelectedItem() + "";
		this.valueEnabled = true;
	}
	
	//constructor to create JSlider tag value type
	public XMLTag(JSlider slider) {
		this.type = TAG_TYPE_VALUE;
		this.tagName = "JSlider";
		this.valueName = slider.getName();
		this.value = slider.getValue() + "";
		this.valueEnabled = true;
	}
		
	//constructor to create JCheckbox tag value type
	public XMLTag(JCheckBox cb) {
		this.type = TAG_TYPE_VALUE;
		this.tagName = "JCheckBox";
		this.valueName = cb.getName();
		this.value = Boolean.toString(cb.isSelected());
		this.valueEnabled = true;
	}
	
	//constructor to create JRadioButton tag value type
	public XMLTag(JRadioButton rb) {
		this.type = TAG_TYPE_VALUE;
		this.tagName = "JRadioButton";
		this.valueName = rb.getName();
		this.value =  Boolean.toString(rb.isSelected());
		this.valueEnabled = true;
	}
	
	//constructor to create JRadioButton tag value type with enabled flag
	public XMLTag(JRadioButton rb, boolean inEnabled) {
		this.type = TAG_TYPE_VALUE;
		this.tagName = "JRadioButton";
		this.valueName = rb.getName();
		this.value =  Boolean.toString(rb.isSelected());
		this.valueEnabled = inEnabled;
	}

	//constructor to create tag from input text
	public XMLTag(String tagTxt) {
		// Starts as INVALID and stays so for any text not recognised below. valueEnabled defaults
		// to true because generateTagText writes the enabled attribute only when it is false.
		type = TAG_TYPE_INVALID;
		tagName = "";
		valueName = "";
		value = "";
		valueVersion = null;
		valueEnabled = true;
		int indexOfNameQuote, indexOfNameEndQuote, indexOfEnabledQuote, indexOfEnabledEndQuote,
			indexOfValueQuote, indexOfValueEndQuote, indexOfVersionQuote, indexOfVersionEndQuote;
		
		//discard short input strings
		if (tagTxt.length() < 5) {
			return;
		}
			
		//discard ending tags
		if (tagTxt.charAt(0) == '/') {
			return;
		}
		
		tagTxt = tagTxt.trim();
		
		if (tagTxt.charAt(0) == '<') {
			//process ending tag indicator
			if (tagTxt.charAt(1) == '/') {
				// Assumes the text ends in '>': "</Panel>" gives "Panel".
				tagName = tagTxt.substring(2, tagTxt.length() - 1);
				type = TAG_TYPE_END;
			}
			//process starting tag indicator
			else if ( (tagTxt.indexOf(' ')  == -1 ) && (tagTxt.endsWith(">")) ) {	
				tagName = tagTxt.substring(1,tagTxt.length()-1);
				type = TAG_TYPE_START;
			}
			else {
				// Anything with a space is read as a value tag, named by the text between '<' and
				// the first space. It stays INVALID unless both name and value attributes are
				// found.
				tagName = tagTxt.substring(1,tagTxt.indexOf(' '));
			
				//find value name
				if (tagTxt.indexOf("name=\"") != -1 && tagTxt.indexOf('"', tagTxt.indexOf("name=\"") + 6) != -1) {
					// The +5 lands on the opening quote, and the attribute ends at the next double
					// quote. A value tag therefore cannot hold a '"', which is why generateTagText
					// turns them into '.
					indexOfNameQuote = tagTxt.indexOf("name=\"") + 5;
					indexOfNameEndQuote = tagTxt.indexOf('"', indexOfNameQuote + 1);
					valueName = tagTxt.substring(indexOfNameQuote + 1, indexOfNameEndQuote);
				
					//find value
					if (tagTxt.indexOf("value=\"") != -1 && tagTxt.indexOf('"', tagTxt.indexOf("value=\"") + 7) != -1) {
						indexOfValueQuote = tagTxt.indexOf("value=\"") + 6;
						indexOfValueEndQuote = tagTxt.indexOf('"', indexOfValueQuote + 1);
						value = tagTxt.substring( indexOfValueQuote + 1, indexOfValueEndQuote );
						// Only a tag with both a name and a value attribute becomes
						// TAG_TYPE_VALUE.
						type = TAG_TYPE_VALUE;
				
						//check if value is enabled
						if (tagTxt.indexOf("enabled=\"") != -1
								&& tagTxt.indexOf('"', tagTxt.indexOf("enabled=\"") + 9) != -1) {
							indexOfEnabledQuote = tagTxt.indexOf("enabled=\"") + 8;
							indexOfEnabledEndQuote = tagTxt.indexOf('"', indexOfEnabledQuote + 1);
							// Any text other than "true" (in any case) reads as false.
							valueEnabled = Boolean.parseBoolean(tagTxt.substring( indexOfEnabledQuote + 1, indexOfEnabledEndQuote));
						}
				
						//check if value version exists
						if (tagTxt.indexOf("version=\"") != -1
								&& tagTxt.indexOf('"', tagTxt.indexOf("version=\"") + 9) != -1) {
							indexOfVersionQuote = tagTxt.indexOf("version=\"") + 8;
							indexOfVersionEndQuote = tagTxt.indexOf('"', indexOfVersionQuote + 1);
							valueVersion = tagTxt.substring( indexOfVersionQuote + 1, indexOfVersionEndQuote);
						}
					}
				}
			}
		}
	}
	
	//constructor to create empty tag
	public XMLTag() {
		type = TAG_TYPE_INVALID;
		tagName = null;
		valueName = null;
		valueVersion = null;
		value = null;
		valueEnabled = false;
	}
	
	/**
	 * Builds one line ending in '\n', and value tags are indented by a space. For value tags,
	 * value must be non-null. Newlines in valueName become '^' so the tag stays on one line.
	 */
	public String generateTagText() {
	
		String s = null;
		String tvalueName = null;
	
		//replace return characters
		if (valueName != null)
			tvalueName  = valueName.replace('\n', '^');	
			

		if (type == TAG_TYPE_START)
			s = "<" + tagName + ">\n";
		
		else if (type == TAG_TYPE_END)
			s = "</" + tagName + ">\n";
		
		else if (type == TAG_TYPE_VALUE) {
			
			//change all " inside value to ' 
			String etxt = "";
			String vtxt = "";
			// This rewrites the field itself, so the tag keeps the ' form after text is generated.
			value = value.replaceAll("\"", "'");
			
			//add in optional enabled flag
			if (!valueEnabled)
				etxt = " enabled=\"false\"";
			
			
			//add in optional value version
			if(valueVersion != null)
				vtxt = " version=\"" + valueVersion + "\"";
				
				
			s = " <" + tagName + " name=\"" + tvalueName + "\"" + " value=\"" + value + "\"" + etxt + vtxt + "/>\n";
		}
		
		else
			s = "<INVALID_TAG>\n";
		
		return s;
	}
	
	/**
	 * Linear search starting at startIdx. A startIdx of -1 returns -1, so the result of one search
	 * can be passed straight into the next. Every entry must have a non-null tagName.
	 */
	public static int findNextInArray(XMLTag[] tagArray, int startIdx, int tagType, String searchTagName) {
		int idx = startIdx;
		if (startIdx == -1)
			return -1;
		
		for (idx = startIdx; idx < tagArray.length; idx++) {
			if( (tagArray[idx].type == tagType) && (tagArray[idx].tagName.equals(searchTagName))) {
				return idx;
			}
		}
		return -1;
	}
	
	//allow search to end before array end
	public static int findNextInArray(XMLTag[] tagArray, int startIdx, int endIdx, int tagType, String searchTagName) {
		int idx = startIdx;
		if ( (startIdx == -1) || (endIdx == -1))
			return -1;
		
		for (idx = startIdx; (idx < tagArray.length) && (idx < endIdx); idx++) {
			if( (tagArray[idx].type == tagType) && (tagArray[idx].tagName.equals(searchTagName))) {
				return idx;
			}
		}
		return -1;
	}
		
}
