package com.dalsabex.utilities;

import com.dalsabex.common.CustomizationMgr;
import com.dalsabex.common.ScaleDPI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Two-column form on a GridBagLayout: labels go in column 0 and components in column 1. Each row
 * call takes the next gridy.
 */
public class CustomForm extends JPanel {

	GridBagConstraints gbc;							//grid bag constraints for aligning the columns in the form
	int RowCount;									//keeps track of the number of rows on the panel
	
	float fontSize;
	int fontStyle;
	
	//default constructor 
	public CustomForm() {
		this(CustomizationMgr.SIM_BACKGROUND_COLOR, true, 12.0f, Font.PLAIN);
	}
	
	//constructor - allow fontStyle and size to be specified
	public CustomForm(float fSize, int fDecoration) {
		this(CustomizationMgr.SIM_BACKGROUND_COLOR, true, fSize, fDecoration);
	}
	
	//constructor - allow specification of panel opacity
	public CustomForm(boolean opaqueBackground) {
		// The opacity constructors use a white background rather than the simulator background
		// colour.
		this(Color.white, opaqueBackground, 12.0f, Font.PLAIN);
	}
	
	//constructor - allow specification of panel opacity and font parameters
	public CustomForm(boolean opaqueBackground, float fSize, int fDecoration) {
		this(Color.white, opaqueBackground, fSize, fDecoration);
	}
	
	public CustomForm(Color _backgroundColor) {
		this(_backgroundColor, true, 12.0f, Font.PLAIN);
	}
	
	private CustomForm(Color _backgroundColor, boolean opaqueBackground, 
		float fSize, int fStyle) {
		
		setLayout(new GridBagLayout());
		setBackground(_backgroundColor);

		setOpaque(opaqueBackground);
		
		gbc = new GridBagConstraints(); 
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, ScaleDPI.coord(5), 0, 0); //add slight buffer on left to keep form components away from right side of label border
		// Rows start at gridy 1, which is why getRowCount subtracts one. Skipped rows are counted
		// too.
		RowCount = 1;
		
		fontSize = fSize;
		fontStyle = fStyle;
	}
	
	//allow font characteristics to be changed after constructor called and before any rows added
	public void setFontParams(float size, int decoration) {
		fontSize = size;
		fontStyle = decoration;
	}
	
	public void addRow(String myStr, Component comp) {
		// gbc is shared between rows and mutated on every call. Fill and anchor must be reset
		// after the label, or the component would inherit HORIZONTAL/EAST.
		gbc.gridy = RowCount++;
		gbc.gridx = 0; 
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.EAST;
		
		JLabel label = new JLabel( myStr , SwingConstants.RIGHT );
		label.setFont( ScaleDPI.font( label.getFont(),
			fontSize, fontStyle) );
		add(label,gbc);
		
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		
		gbc.gridx = 1; 
		
		//set size of component
		comp.setFont( ScaleDPI.font( comp.getFont(),
			fontSize, fontStyle) );
			
		// Pins the minimum size to the preferred size so GridBagLayout does not shrink the
		// component when the panel is narrow.
		comp.setMinimumSize( comp.getPreferredSize() );
		add(comp,gbc);  
	}

	public void addRow(String text1, String text2) {
		addRow(text1, text2, SwingConstants.LEFT, fontSize, fontStyle);
	}

	public void addRow(String text1, String text2, int text1Alignment ) { 
		addRow( text1, text2, text1Alignment, fontSize, fontStyle);
	}

	public void addRow(String text1, String text2, int text1Alignment, 
		float fSize, int fDecoration ) { 
		gbc.gridy = RowCount++;
		gbc.gridx = 0; 
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.EAST;
		
		JLabel label = new JLabel( text1, text1Alignment );
		label.setFont( ScaleDPI.font( label.getFont(),
			fSize, fDecoration) );
		add(label,gbc);
		
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		
		gbc.gridx = 1;
		
		JLabel label2 = new JLabel(text2);
		label2.setFont( ScaleDPI.font( label2.getFont(),
			fSize, fDecoration) );
		
		add(label2, gbc);
		
	}
	
	public void skipRow() {
		//skip a row on first column and content columns
		gbc.gridy = RowCount++;
		gbc.gridx = 0;
		JLabel label = new JLabel(" ", SwingConstants.RIGHT);
		JLabel label2 = new JLabel(" ", SwingConstants.RIGHT);
			
		label.setFont( ScaleDPI.font( label.getFont(),
			fontSize, fontStyle) );
			
		label2.setFont( ScaleDPI.font( label.getFont(),
			fontSize, fontStyle) );
			
		add(label,gbc);
		gbc.gridx = 1;
		add(label2, gbc);
	}

	public void skipRow(int height) {
		//skip a row using a vertical strut of the given height
		gbc.gridy = RowCount++;
		gbc.gridx = 0;
		// The strut occupies only column 0 but still uses up a full row number.
		add(Box.createVerticalStrut(ScaleDPI.coord(height)),gbc);
	}
	
	public int getRowCount() {
		return RowCount - 1;
	}

}
