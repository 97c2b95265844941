/*
 * Builds the Swing panel that shows sensitivity-analysis results: a heat map with one cell per
 * simulation run, a summary column for the selected run, and a control row underneath. The owning
 * frame passes in run data with setRunData and picks a run with setSim. After that, clicks and
 * arrow keys in the heat map call setSim and ask the frame's results table to select the same row.
 * setSim refreshes the summary panel and repaints everything. The outer class owns the shared
 * state (rd, simForSelectedRun, indexOfSelectedRun), and all inner panels read it directly. A
 * run's index is always xIdx * numSensitivityParam2Variations + yIdx.
 */
package com.dalsabex.common;

import com.dalsabex.utilities.RangeSlider;
import com.dalsabex.utilities.SGLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.TextAttribute;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/*
 * class SensitivityGraph - Panel displaying the heat map graph and summary info of sensitivity analysis results.
 */
public class SensitivityGraph extends JPanel {
	// Raw (unscaled) dimension constants
	final static int SENSITIVITY_GRAPH_PANEL_HEIGHT = 500;
	/**
	 * These raw sizes always pass through ScaleDPI before use, so the heat map asks for 600 by 500
	 * and the summary panel for 350 by 500, both multiplied by the display scale.
	 */
	final static int HEAT_MAP_WIDTH = 600;
	final static int SUMMARY_PANEL_WIDTH = 350;
	// Member data
	private SensitivityAnalysisFrame sa;                 // ref to main frame
	/**
	 * Null until setRunData and set back to null by clear(); while it is null the heat map paints
	 * only instructions and ignores mouse and key input.
	 */
	private SensitivityAnalysisFrame.SensitivityRunData rd;
	private HeatMapPanel heatMapPanel;
	private SummaryInfoPanel summaryInfoPanel;	
	/**
	 * The heat map draws cells only while this is non-null, and the summary panel blanks its text
	 * when it is null.
	 */
	RetirementSim simForSelectedRun;  // last selected sim result
	/**
	 * Flattened run index, column-major: with 10 values of parameter 2, column 3 and row 4 give
	 * 3*10+4 = 34.
	 */
	int indexOfSelectedRun;              // index of last selected RS in RunData
	private float displayScale;
	/**
	 * Rounds a raw pixel size to the current display scale; at 1.5, scale(40) gives 60, and at
	 * 1.25, scale(5) gives 6.25, which rounds to 6.
	 */
	private int scale(int size) {
		return Math.round(size * displayScale);
	}
	/*
	 *  public constructor
	 */
	public SensitivityGraph(SensitivityAnalysisFrame _sa) {
		sa = _sa;
		simForSelectedRun = null;
		indexOfSelectedRun = 0;
        // Must be read before the inner panels are built, because their constructors and field
        // setup call scale().
        displayScale = ScaleDPI.getDisplayScale();

        setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
 		setOpaque(true);
 		setVisible(true);

 		BoxLayout boxLayout = new BoxLayout(this, BoxLayout.Y_AXIS);
 		setLayout(boxLayout);

 		JPanel mainPanel = new JPanel();
 		mainPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
 		mainPanel.setOpaque(true);
 		mainPanel.setVisible(true);
 		mainPanel.setName("Sensitivity Graph Panel");
 		mainPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
 		SGLayout sgLayout1 = new SGLayout(1, 2, SGLayout.FILL, SGLayout.TOP, 0, 0);
		sgLayout1.setColumnScale(1, 0.60);
		sgLayout1.setMargins(5, 5, 5, 5);
		mainPanel.setLayout(sgLayout1);
 		
 		// The heat map must exist before the control panel is created, because the control panel's
 		// constructor reads the heat map's output name and color thresholds.
 		heatMapPanel = new HeatMapPanel();
 		summaryInfoPanel = new SummaryInfoPanel();

 		mainPanel.add(heatMapPanel);
		mainPanel.add(summaryInfoPanel);
 		add(mainPanel);
 		// The vertical BoxLayout stacks the control row beneath the graph and summary row.
 		add(new SensitivityGraphControlPanel());
	}
	/*
	 * clear()
	 *   - restore the panel to initial state prior to having results to graph
	 */
	public void clear() {
		// summaryInfoPanel.clear() goes back through setSim(null, 0), which blanks the summary
		// text and the stoplight; since rd is null by then, the heat map repaints the
		// instructions.
		indexOfSelectedRun = 0;
		rd = null;
		simForSelectedRun = null;
		summaryInfoPanel.clear();
		repaint();
	}
	/*
	 *  public setRunData(RunData)
	 *    - store RunData reference in our member data
	 */
	public void setRunData(SensitivityAnalysisFrame.SensitivityRunData _rd) {
		// Only stores the reference; nothing is repainted here, and cells appear only after setSim
		// supplies a selected run.
		rd = _rd;
	}
	/*
	 *  private _setSim(RetirementSim)
	 *    - private wrapper around setSim(), used by the heat map's mouse and key handlers.
	 */
	private void _setSim(RetirementSim _sim, int selection) {
		setSim(_sim, selection);
	}
	/*
	 *  public setSim(RetirementSim, index)
	 *    - Select a simulation as the most recently chosen result.
	 *    - When a new simulation is chosen, update the summary info panel, and request a repaint
	 *      for the graph panel to show the comparison.
	 */
	public void setSim(RetirementSim _sim, int selectionIndex) {
		// Both fields are set before update() because the summary panel reads them back from this
		// object, not from the arguments.
		simForSelectedRun = _sim;
		indexOfSelectedRun = selectionIndex;
		summaryInfoPanel.update();
		repaint();
	}
	/*
	 * class HeatMapPanel - Displays the heat map graph of sensitivity results.
	 */
	class HeatMapPanel extends JPanel implements MouseListener, MouseMotionListener, KeyListener {
		// Graph variables
		int cellWidth = 0;        // width of each cell in heat map
		/**
		 * cellWidth, cellHeight and plotFloor are recomputed on every heat map paint and read by
		 * mousePressed to turn a click into a cell; they stay 0 until the first heat map paint, so
		 * clicks before then are ignored.
		 */
		int cellHeight = 0;       // height of each cell in heat map
		int plotFloor = 0;        // bottom edge, y coordinate of heat map
		/**
		 * The margins below are scaled once in the constructor, so the layout reflects the display
		 * scale read at construction time.
		 */
		private int plotLeft;         // left edge of heat map 
		private int graphHeaderSize;
		private int graphFooterSize;
		private int graphLeftMargin;
		private int graphRightMargin;
		// UI state variables
		private boolean heatMapHasKeyboardFocus = false; // true when heat map can be traversed using arrow keys
		private boolean paintEnabled = true;
		HeatMapColors heatMapColors;
		JWindow toolTip;
		JLabel toolTipText;
		// Currently displayed simulation output from graph
		private static final int SIM_OUTPUT_PROB_SUCCESS = 0;
		private static final int SIM_OUTPUT_AVERAGE_SHORTFALL_PERCENT = 1;
		private static final int SIM_OUTPUT_MEDIAN_END_PORTFOLIO = 2;
		private static final int SIM_OUTPUT_BOTTOM10_END_PORTFOLIO = 3;
		private static final int SIM_OUTPUT_TOP10_END_PORTFOLIO = 4;
		private static final int SIM_OUTPUT_MIN_PERCENT_EXPENSES_FUNDED = 5; 
		private static final int SIM_OUTPUT_MAX_PERCENT_EXPENSES_FUNDED = 6;
		private String[] simOutputNames = {
			"Probability of Success",
			"Average Spending Shortfall",
			"Median Ending Portfolio",
			"Bottom 10% Ending Portfolio",
			"Top 10% Ending Portfolio",
			"Minimum % Expenses Funded",
			"Maximum % Expenses Funded"
		};
		private static final int NUM_SIM_OUTPUT_CHOICES = 7;
		private int selectedSimOutput = SIM_OUTPUT_PROB_SUCCESS; // currently graphed output
		/*
		 *  HeatMapPanel - constructor
		 */
		public HeatMapPanel() {
			plotLeft = scale(120);
			graphHeaderSize = scale(40);
			graphFooterSize = scale(50);
			graphLeftMargin = scale(10);
			graphRightMargin= scale(20);
			// With thresholds 50 and 90, color table entries 0-49 ramp from the graph background
			// to red, entries 50-89 ramp from red to yellow, and entries 90-99 ramp from yellow to
			// green.
			heatMapColors = new HeatMapColors(50, 90, CustomizationMgr.SIM_GRAPH_COLOR, 
					Color.RED, Color.YELLOW, new Color(0, 179, 0));
			setBackground(CustomizationMgr.SIM_GRAPH_COLOR);
			setPreferredSize(ScaleDPI.dimension(HEAT_MAP_WIDTH, SENSITIVITY_GRAPH_PANEL_HEIGHT));
			setVisible(true);
			setOpaque(true);
		    // Focusable so that requestFocusInWindow in mousePressed makes arrow-key events reach
		    // keyPressed.
		    setFocusable(true);
			addMouseMotionListener(this);
			addMouseListener(this);
			addKeyListener(this);
			initToolTip();
		}
		/*
		 * initToolTip() - Initialize the popup indicating usage tips for the heat map graph.
		 */
		private void initToolTip() {
			// The HTML font size is scaled, so at a display scale of 1.5 the text is 18pt.
			String s = 	"<html><div style=\"font-size: "+scale(12)+"pt;\">" +
					"<p style=\"margin: 10px 20px 3px 10px;\"><b>" +
					"This heatmap graph can be used to explore the sensitivity of a retirement plan to variations in the inputs.</b></p>" +
					"<p style=\"margin: 5px 20px 5px 10px;\">" +
					"The heatmap is produced by running the planner's Monte Carlo simulation engine hundreds of times, with different " +
					"input values for each run.  Most inputs from the main pages of the planner are used for these runs, but the " +
					"two sensitivity parameters selected for analysis are overwritten.  These inputs are varied from their minimum " +
					"to maximum values as shown on the axes of the graph.</p>" +
					"<p style=\"margin: 5px 20px 5px 10px;\">" +
					"Each cell in the heatmap is colored based on results from a run of the retirement simulation " +
					"that used the base planner inputs plus a unique pair of values for the 2 input parameters.  Each cell's color " +
					"is based on how robust the cell's simulation result was, compared to results from other simulation runs. " +
					"By default, the cells of the map are colored based on the relative strength of their simulation's Probability of Success output. " +
					"However, the output to graph can be changed using the control at the bottom of the graph." + 
					"</p>" +
					"<p style=\"margin: 5px 20px 5px 10px;\">" +
					"For each cell in the map, input values from the planner's main input page are first configured, then values " +
					"computed based on the min/max of the two selected input parameters are written over the original input values.   Note that " +
					"<b>Additional Inputs settings override input parameters configured for sensitivity analysis</b> and may interfere with sensitivity analysis on " +
					"these input parameters.  This 'precedence' behavior can be used with sensitivity analysis to vary an input parameter in some years, but keep it fixed in other years.</p>" +
					"<p style=\"margin: 5px 20px 5px 10px;\">" +
					"Typically, cells representing simulation runs with the <b>best results are green</b>, while cells corresponding to simulation runs with " +
					"the <b>worst results are red</b> or have no color (background color). Overall, cell colors transition from no color, to red, to yellow, to " +
					"green as the relative strength of a cell's simulation result gets closer to the best result for the entire heatmap.</p>" +
					"<ul>" +
						"<li><b>Clicking on a cell</b> in the map causes the information from the corresponding run of the simulation to appear in the<br>" +
						"right-hand panel and to be selected in the table at the bottom of the screen.</li>" +
						"<li><b>Double clicking on a cell</b> launches a popup window with year-to-year details of the cell's simulation run.</li>" +
						"<li>The <b>arrow keys</b> can be used to traverse between cells as long as the heatmap has keyboard focus, as indicated<br>" +
						"by a dark outline around the selected cell.</li>" +
					"</ul>" +
					"<p style=\"margin: 5px 20px 15px 10px;\">" +
					"Note: The Return/Std. Dev. parameter is a special case where two planner inputs are combined and varied together.  For this selection, " +
					"both portfolio return and standard deviation are varied together linearly between their respective minimum and maximum values. " +
					"Only the Return is shown on the graph axis, but the standard deviations that were used can be seen in the output table, or by clicking" +
					" on individual cells of the heatmap." +
					"</p>"+
					"</div>";
		    JLabel toolTipText = new JLabel(s);
			toolTipText.setFont(ScaleDPI.font(toolTipText.getFont(),13,Font.PLAIN));
		    toolTipText.setOpaque(true);
		    toolTipText.setBackground (Color.white);
		    // An undecorated window owned by a new hidden Frame; it is packed once at a scaled 860
		    // by 480 and only shown or hidden afterwards by mouseMoved and mouseExited.
		    toolTip = new JWindow(new Frame());
		    toolTip.setPreferredSize(ScaleDPI.dimension(860, 480));
		    toolTip.getContentPane().add(toolTipText);
		    toolTip.pack();
			toolTip.setVisible(false);
		}
		/*
		 * public getSelectedOutput() - get the type of values to be graphed
		 */
		public int getSelectedOutput() {
			return selectedSimOutput;
		}
		/*
		 * public getSelectedOutputName() - get name of graphed values.
		 */
		public String getSelectedOutputName() {
			return simOutputNames[selectedSimOutput];
		}
		/*
		 * public setSelectedOutput() - Choose the type of values to be graphed.
		 */
		public void setSelectedOutput(int idx) {
			// Out-of-range requests are clamped, so "previous" at index 0 stays at 0 and "next" at
			// index 6 stays at 6.
			if (idx < 0)
				idx = SIM_OUTPUT_PROB_SUCCESS;
			else if (idx >= NUM_SIM_OUTPUT_CHOICES)
				idx = NUM_SIM_OUTPUT_CHOICES - 1;
			selectedSimOutput = idx;
		}
		/*
		 *  paint() - Overrides JPanel.paint() to paint instructions until results are available,
		 * 			  then paint the heat map graph when data is available.
		 */
		public void paint(Graphics g) {
			// With run data but no selected run, only the background from super.paint is shown.
			super.paint(g);
			if (rd == null)
				paintInstructions(g); 
			else if (simForSelectedRun != null)
				paintHeatMap(g);
		}
		/*
		 * paintHeatMap(Graphics) - paints the heat map graph after the user chooses analysis to perform.
		 */
		private void paintHeatMap(Graphics g) {
			// Example at scale 1 with a 600 by 500 panel: plotHeight = 500-40-50 = 410, plotWidth
			// = 600-120-20 = 460, and plotFloor = 450, the y of the x axis.
			Dimension areaSize = getSize();
			int yMax = areaSize.height;
			int xMax = areaSize.width;
			int plotHeight = yMax - graphHeaderSize - graphFooterSize;
			int plotWidth = xMax - plotLeft - graphRightMargin;
			plotFloor = yMax - graphFooterSize;
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setPaint(Color.BLACK);
			Font origFont = ScaleDPI.font(displayScale, g2d.getFont(), 11, Font.PLAIN);
			Font boldFont = ScaleDPI.font(displayScale, g2d.getFont(), 12, Font.BOLD);
			g2d.setFont(boldFont);
			// Read once so the title, the min/max range and every cell use the same output even if
			// the selection changes while painting.
			int resultToGraph = selectedSimOutput;
			String title = "Heatmap of " + simOutputNames[resultToGraph]+
					" (Click cells for simulation run details)";
			g2d.drawString(title, scale(40), scale(20));
			g2d.setFont(origFont);
			
			g2d.setPaint(Color.blue);
			
			Map<TextAttribute, Integer> fontAttributes = new HashMap<>();
	        fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
	        Font underlineFont   = origFont.deriveFont(fontAttributes);
	        
	        g2d.setFont(underlineFont);
	        // Drawn inside the region that mouseMoved watches (x < 55, y < 40), so hovering this
	        // link opens the usage tips window.
	        g2d.drawString("Usage tips...", scale(5), scale(36));    		
			g2d.setFont(origFont);
			
			// Compute cell height / width based on available space, number of variations, and output
			cellWidth = (int)((float)plotWidth / rd.numSensitivityParam1Variations);
			cellHeight = (int)((float)plotHeight / rd.numSensitivityParam2Variations);
			// Draw graph axis, labels
			g2d.setPaint(Color.BLACK);
			// Y (vertical) axis
			g2d.fill(new Rectangle2D.Double(plotLeft-1, plotFloor-plotHeight, 1.0, plotHeight));
			// X (horizontal) axis
			g2d.fill(new Rectangle2D.Double(plotLeft-1, plotFloor, cellWidth*rd.numSensitivityParam1Variations+1, 1.0));
			// Roughly centers the parameter 1 name, allowing about 3 scaled pixels per character
			// to the left of the middle.
			g2d.drawString(rd.param1Name, plotLeft+(plotWidth/2)-scale(3)*rd.param1Name.length(), plotFloor+scale(30));
			// Vertical axis label, drawn one word per line
			int labelY = plotFloor - plotHeight + scale(50);
			int labelX = graphLeftMargin;
			// The last parameter 2 value stands in for the widest label; if it is over 9
			// characters, the words move to x = 1.
			if (rd.inputParam2Values[rd.numSensitivityParam2Variations-1].textValue.length() > 9)
				labelX = 1; // compress labels on the left edge if they are wide
			StringTokenizer st = new StringTokenizer(rd.param2Name);
			while(st.hasMoreTokens()) {
			    g2d.drawString(st.nextToken(),labelX,labelY);
			    labelY = labelY + scale(11);
			}
			// Y axis ticks, min, max
			for (int yIdx=0; yIdx < rd.numSensitivityParam2Variations; ++yIdx) {
				// Centers the tick on its row: with cellHeight 27, row 0 gets y_offset 27 - 13 =
				// 14 above the floor.
				int y_offset = ((yIdx+1)*cellHeight) - (cellHeight/2);         			 // center tick mark at cell label ctr
				g2d.setPaint(Color.BLACK);
				g2d.fill(new Rectangle2D.Double(plotLeft-3, plotFloor - y_offset, scale(5), 1));
				// draw y axis label if not too many values
				String yString = rd.inputParam2Values[yIdx].textValue;
				// Every row label is drawn for up to 16 rows; with more rows, only even rows are
				// labeled.
				if (rd.numSensitivityParam2Variations <= 16 || yIdx % 2 == 0) {
					// Right-aligns the label by estimating 6 scaled pixels per character, ending 4
					// scaled pixels left of the axis.
					g2d.drawString(yString, plotLeft - (yString.length() * scale(6)) - scale(4), plotFloor - y_offset+scale(4));
				}
			}
			// X axis ticks, min, max
			String xString = rd.inputParam1Values[rd.numSensitivityParam1Variations-1].textValue; 
			// The symbol comes from the default locale's currency format, so the K shortening
			// applies only when values carry that locale's symbol.
			String currencySymbol = NumberFormat.getCurrencyInstance().getCurrency().getSymbol();
			if ( xString.contains(currencySymbol) )
			{
				// Money values are shown in thousands, so a value of 250000 becomes "250K";
				// percent signs and the currency symbol are then stripped, so "5.0%" becomes
				// "5.0".
				DecimalFormat df = new DecimalFormat("###,###,###,###K");
				xString = df.format(rd.inputParam1Values[rd.numSensitivityParam1Variations-1].value / 1000.0 );
			}
			xString = xString.replace(currencySymbol, "");
			xString = xString.replaceAll("%", "");
			xString = xString.trim();
			// Estimates 5 scaled pixels per character plus one spacer per label: 20 labels of
			// "250K" need 5*20*5 = 500 px, which exceeds 460, so only even columns are labeled.
			boolean xLabelsFit = (((xString.length()+1) * rd.numSensitivityParam1Variations) * scale(5)) <= plotWidth;
			int xTmp = plotLeft;
			for (int xIdx=0; xIdx < rd.numSensitivityParam1Variations; ++xIdx) {
				g2d.setPaint(Color.BLACK);
				// Each tick sits at the horizontal center of its column and pokes 2 px below the
				// axis.
				g2d.fill(new Rectangle2D.Double(xTmp+cellWidth/2, plotFloor - 2, 1, scale(5)));
				// draw x axis label 
				xString = rd.inputParam1Values[xIdx].textValue; 
				if ( xString.contains(currencySymbol) )
				{
					DecimalFormat df = new DecimalFormat("###,###,###,###K");
					xString = df.format(rd.inputParam1Values[xIdx].value / 1000.0 );
				}
				xString = xString.replace(currencySymbol, "");
				xString = xString.replaceAll("%", "");
				xString = xString.trim();
				// Drop some tick labels if there isn't room for them all
				if (xLabelsFit || 
						(!xLabelsFit && xIdx % 2 == 0))
					g2d.drawString(xString, xTmp + (cellWidth/2) - ((xString.length()*scale(5))/2), plotFloor+scale(16));
				xTmp+=cellWidth;
			}
			// Okay, do all the setup for the heat map
			double minValue = getMinValue(resultToGraph);
			double maxValue = getMaxValue(resultToGraph);
			int cellX = plotLeft;
			for (int xIdx=0; xIdx < rd.numSensitivityParam1Variations; ++xIdx) {
				for (int yIdx=0; yIdx < rd.numSensitivityParam2Variations; ++yIdx) {
					// Row 0 is drawn directly above the axis: the cell's top edge is plotFloor -
					// (yIdx+1)*cellHeight.
					int cellY = (yIdx+1)*cellHeight;
					// Runs that have no result yet leave their cell showing the background color.
					if (rd.getSimFromRunData(xIdx, yIdx) != null) {
						double value = getOutputValue(rd.getSimFromRunData(xIdx, yIdx), resultToGraph);
						g2d.setPaint(heatMapColors.valueToColor(value, minValue, maxValue));
						// N.B. Minus cellY term below converts to heat map plot coordinate system
						g2d.fill(new Rectangle2D.Double(cellX, plotFloor - cellY, cellWidth, cellHeight));
						// The outline is drawn only once the last run (top-right cell) has a
						// result, so no cell is highlighted while the grid is still filling in.
						if (((xIdx*rd.numSensitivityParam2Variations)+yIdx) == indexOfSelectedRun &&
								rd.getSimFromRunData(rd.numSensitivityParam1Variations-1, rd.numSensitivityParam2Variations-1) != null) {
						g2d.setPaint(Color.black);
							g2d.draw(new Rectangle2D.Double(cellX+1, plotFloor - cellY+1, cellWidth-2, cellHeight-2));
							if (heatMapHasKeyboardFocus) {
								g2d.draw(new Rectangle2D.Double(cellX+2, plotFloor - cellY+2, cellWidth-4, cellHeight-4));
								g2d.draw(new Rectangle2D.Double(cellX+3, plotFloor - cellY+3, cellWidth-6, cellHeight-6));
							}
						}				
					}
				}
				cellX += cellWidth;
			}
			// Draw color key below graph
			int keyX = scale(7);
			int keyY = yMax - scale(23);
			g2d.setPaint(Color.black);
			g2d.drawString("Worst",  keyX, keyY + scale(10));
			keyX += scale(32);
			// Eleven swatches share about 87 scaled pixels; at scale 1 each swatch is 87/11 = 7
			// px, and the frame is 7*11+1 = 78 px wide.
			int barXSize = scale(87)/11;
			// The post-increments draw the frame at the original corner, then start the swatches
			// one pixel inside it.
			g2d.draw(new Rectangle2D.Double(keyX++, keyY++, barXSize*11+1, scale(11))); 
			for (int i = 0; i <= 100; i += 10) { 
				// Samples 0, 10, ... 100 on a 0-100 range; valueToColor maps them to table entries
				// 0, 9, 19 ... 99 after its minus one and clamp.
				g2d.setPaint(heatMapColors.valueToColor(i, 0, 100));
				g2d.fill(new Rectangle2D.Double(keyX, keyY, barXSize, scale(10))); 
				keyX += barXSize;
			}
			g2d.setPaint(Color.black);
			g2d.drawString("Best", keyX + scale(5), keyY + scale(10));
		}
		/*
		 * getMinValue() - Given an output value to graph, returns the minimum of the range that the graph can show.
		 */
		public double getMinValue(int selectedOutput) {
			// These outputs are fractions with a fixed lower bound of 0; the other three outputs
			// use the smallest value found among the runs.
			if (selectedOutput == SIM_OUTPUT_PROB_SUCCESS || 
					selectedOutput == SIM_OUTPUT_AVERAGE_SHORTFALL_PERCENT ||
					selectedOutput == SIM_OUTPUT_MIN_PERCENT_EXPENSES_FUNDED ||
					selectedOutput == SIM_OUTPUT_MAX_PERCENT_EXPENSES_FUNDED)
				return 0.0;
			// Starts from 1,000,000,000, so if no run has a result yet, that value is returned.
			double min = 1000000000;
			for (int idx=0; idx < rd.numSensitivityParam1Variations * rd.numSensitivityParam2Variations; ++idx) {
				RetirementSim sim = rd.getSimFromRunData(idx);
				if (sim != null) {
					double value = getOutputValue(sim, selectedOutput);
					if (value < min)
						min = value;
				}
			}
			return min;
		}
		/*
		 * getMaxValue() - Given an output value to graph, returns the maximum of the range that the graph can show.
		 */
		public double getMaxValue(int selectedOutput) {
			double max = 0.0;
			// Probability of success and the inverted shortfall are fractions with a fixed top of
			// 1.0; the other outputs scan the runs upward from 0, so if every value is negative
			// the maximum stays 0.
			if (selectedOutput == SIM_OUTPUT_PROB_SUCCESS || selectedOutput == SIM_OUTPUT_AVERAGE_SHORTFALL_PERCENT)
				return 1.0;
			for (int idx=0; idx < rd.numSensitivityParam1Variations * rd.numSensitivityParam2Variations; ++idx) {
				RetirementSim sim = rd.getSimFromRunData(idx);
				if (sim != null) {
					double value = getOutputValue(sim, selectedOutput);
					if (value > max)
						max = value;
				}
			}
			return max;
		}
		/*
		 * getOutputValue() - Looks up the precalculated output value associated with an SR, for the
		 * 					  currently selected output type.
		 */
		public double getOutputValue(RetirementSim sim, int selectedOutput) {
			// An index outside the seven cases falls through and yields 0.0.
			double value = 0.0;
			switch(selectedOutput) {
			case SIM_OUTPUT_PROB_SUCCESS:
				// Rounds to two decimal places: 0.876 + 0.005 = 0.881, times 100 = 88.1, truncated
				// to 88, giving 0.88.
				value = sim.probabilityOfSuccess;
				int tmp = (int)((value+.005)*100);
				value = (double)tmp / 100.0;
				break;
			case SIM_OUTPUT_AVERAGE_SHORTFALL_PERCENT:
				// Rounded the same way, then inverted so that less shortfall scores higher: 0.123
				// becomes 0.12 and then 0.88, so the cell with the smallest shortfall is colored
				// as best.
				value = sim.averageShortfallPercent;
				tmp = (int)((value+.005)*100);
				value = (double)tmp / 100.0;
				value = 1.0 - value;
				break;
			case SIM_OUTPUT_MEDIAN_END_PORTFOLIO:
				// Entry yearsInPlan of yearlyOutputs holds the end-of-plan balances; the median
				// ending portfolio is the sum of the three median account balances there.
				value = sim.yearlyOutputs[sim.yearsInPlan].medianTaxableBalance +
						sim.yearlyOutputs[sim.yearsInPlan].medianTaxDeferredBalance +
						sim.yearlyOutputs[sim.yearsInPlan].medianTaxFreeBalance;
				break;
			case SIM_OUTPUT_BOTTOM10_END_PORTFOLIO:
				value = sim.yearlyOutputs[sim.yearsInPlan].bottomNPercentBalance;
				break;
			case SIM_OUTPUT_TOP10_END_PORTFOLIO:
				value = sim.yearlyOutputs[sim.yearsInPlan].topNPercentBalance;
				break;
			case SIM_OUTPUT_MIN_PERCENT_EXPENSES_FUNDED:
				// Both percent-funded outputs use a fixed minimum of 0; probability of success and
				// shortfall also use a fixed maximum of 1.0, while these two use the largest run
				// value.
				value = sim.lowestMedianPPMaintained;
				break;
			case SIM_OUTPUT_MAX_PERCENT_EXPENSES_FUNDED:
				value = sim.highestMedianPPMaintained;
				break;
			}
			return value;
		}
		
		/*
		 * class HeatMapColors: A class containing the function and color table for setting colors of heat map cells.
		 * Heat map colors can be changed to generate a new color table.
		 */
		private class HeatMapColors {
			/**
			 * One color per percent step, indexes 0-99, filled by regenerate() and read by
			 * valueToColor().
			 */
			private Color[] heatMapColorTable = new Color[100];
			private int lowerThreshold;
			private int upperThreshold;
			private Color color1;
			private Color color2;
			private Color color3;
			private Color color4;
			
			/**
			 * The constructor builds the table right away, so valueToColor can be called as soon
			 * as the object exists.
			 */
			public HeatMapColors (int _threshold1, int _threshold2, Color _color1, Color _color2, Color _color3, Color _color4)
			{	
				lowerThreshold = _threshold1;
				upperThreshold = _threshold2;
				
				color1 = _color1;
				color2 = _color2;
				color3 = _color3;
				color4 = _color4;
				
				regenerate();
			}
			
			public int getLowerThreshold ()
			{
				return lowerThreshold;
			}
			
			public int getUpperThreshold ()
			{
				return upperThreshold;
			}
			
			/**
			 * Clamped against the currently stored upper threshold, so the result always lies in
			 * the range 0 to upper-1; the table is then rebuilt.
			 */
			public void setLowerThreshold (int value)
			{
				lowerThreshold = value;
				if (lowerThreshold < 0)
					lowerThreshold = 0;
				else if (lowerThreshold >= upperThreshold)
					lowerThreshold = upperThreshold - 1;
				regenerate();
			}
			
			/**
			 * Clamped to at most 100 and to at least lower+1, using the currently stored lower
			 * threshold, before the table is rebuilt.
			 */
			public void setUpperThreshold (int value)
			{
				upperThreshold = value;
				if (upperThreshold > 100)
					upperThreshold = 100;
				else if (upperThreshold <= lowerThreshold)
					upperThreshold = lowerThreshold + 1;
				regenerate();
			}
			
			public void regenerate ()
			{
				// The three loops write lower + (upper-lower) + (100-upper) = 100 entries in
				// order, so colorIdx ends at exactly 100 and fills the whole table.
				int colorIdx = 0;

				for (int i = 0; i < lowerThreshold; i++)
				{
					heatMapColorTable[colorIdx] = generateColor(color1, color2, i, 0.0, (lowerThreshold - 1));
					colorIdx++;
				}

				for (int i = 0; i < (upperThreshold - lowerThreshold); i++)
				{
					heatMapColorTable[colorIdx] = generateColor(color2, color3, i, 0.0, upperThreshold-lowerThreshold-1);
					colorIdx++;
				}

				for (int i = 0; i < (100 - upperThreshold); i++)
				{
					// This segment divides by 100-upper instead of 100-upper-1, so its last step
					// stops short of color4; entry 99 is therefore set to color4 directly below.
					heatMapColorTable[colorIdx] = generateColor(color3, color4, i, 0.0, (100 - upperThreshold));
					colorIdx++;
				}
				
				heatMapColorTable[99] = color4;
			}
			
			/**
			 * Interpolates by walking one color channel one unit at a time from color1 toward
			 * color2; the number of steps is the fraction (value-min)/(max-min) of the total
			 * channel distance.
			 */
			private Color generateColor (Color color1, Color color2, double value, double min, double max)
			{
				int r1 = color1.getRed();
				int g1 = color1.getGreen();
				int b1 = color1.getBlue();

				
				int r2 = color2.getRed();
				int g2 = color2.getGreen();
				int b2 = color2.getBlue();
				
				// The total channel distance is the sum of per-channel gaps: red (255,0,0) to
				// yellow (255,255,0) has distance 255.
				int sumOfDifferences = Math.abs(r1 - r2) + Math.abs(g1 - g2) + Math.abs(b1 - b2);

		        double maxMinusMin = max - min;
		        double valueMinusMin = value - min;
		        double valueOverTotalDifference = (valueMinusMin / maxMinusMin);

		        // Halfway between red and yellow gives round(255 * 0.5) = 128 steps, all on green,
		        // producing (255,128,0).
		        valueOverTotalDifference = Math.round(sumOfDifferences * valueOverTotalDifference);
		        
		        int r = color1.getRed();
		        int g = color1.getGreen();
		        int b = color1.getBlue();

		        for (int i = 0; i < valueOverTotalDifference; i++)
		        {
		        	//get the difference between the r, g, and bs - find the highest one and change that one by 1 towards the target
		        	int rDifference = r - color2.getRed();
		        	int gDifference = g - color2.getGreen();
		        	int bDifference = b - color2.getBlue();

		        	// The channel with the largest remaining gap moves first; ties go to red, then
		        	// green, then blue.
		        	if (Math.abs(rDifference) >= Math.abs(gDifference) && Math.abs(rDifference) >= Math.abs(bDifference))
		        	{
		        		//use r
		        		r = convergeColor(r, rDifference);
		        	}
		        	else if (Math.abs(gDifference) >= Math.abs(bDifference))
		        	{
		        		//use g
		        		g = convergeColor(g, gDifference);
		        	}
		        	else
		        	{
		        		//use b
		        		b = convergeColor(b, bDifference);
		        	}
		        }
		        
		        return new Color(r, g, b);
			}
			
			/**
			 * difference is current minus target, so a negative value means the channel is below
			 * its target and moves up by one.
			 */
			private int convergeColor (int c, int difference)
			{
				if (difference < 0)
				{
					return c + 1;
				}
				else if (difference > 0)
				{
					return c - 1;
				}
				else
				{
					return c;
				}
			}
			
			public Color valueToColor (double value, double minValue, double maxValue)
			{
				// Maps the value onto 0-100 and subtracts one: 0.75 on a 0-1 range gives 75-1 =
				// entry 74, and results outside the table are clamped to 0 or 99.
				int colorIdx = (int)((value - minValue) / (maxValue - minValue) * 100) - 1;
				if (colorIdx > 99)
					colorIdx = 99;
				else if (colorIdx < 0)
					colorIdx = 0;
				return heatMapColorTable[colorIdx];
			}
		}
		
		
		/*
		 * drawVerticalText() - A helper function that draws vertical text one letter at a time.
		 */
		private void drawVerticalText(Graphics2D g, String s, int x, int y) {
			// Each character is drawn on its own line, stepping down by the font height plus one
			// pixel.
			int v = g.getFontMetrics(getFont()).getHeight() + 1;
			int k = s.length();
			for (int j = 0; j < (k + 1); j++)
				if (j == k)
					g.drawString(s.substring(j), x, y + j * v);
				else
					g.drawString(s.substring(j, j + 1), x, y + j * v);
		}
		/*
		 * paintInstructions(Graphics) - paints instructions prior to analysis being performed
		 */
		private void paintInstructions(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;	 
			g2d.setPaint(Color.BLACK);
			// The instruction lines are offset by hand-chosen scaled amounts from the panel center
			// to give a staggered three-line layout.
			Font font = ScaleDPI.font(displayScale, g2d.getFont(), 18, Font.PLAIN);
			g2d.setFont(font);
			Dimension size = getSize();
			int xMiddle = size.width / 2;
			int yMiddle = size.height / 2;
			g2d.drawString("Choose sensitivity parameters above", xMiddle-scale(30), yMiddle-scale(20));
			g2d.drawString("and click  'Run Sensitivity Analysis'", xMiddle-scale(20), yMiddle+scale(15));
			g2d.drawString("to generate results", xMiddle+scale(45), yMiddle+scale(50));
		}
		/*
		 * Mouse Event Handlers
		 * 
		 */
		public void mousePressed(MouseEvent evt) {
			int x = evt.getX();
			int y = evt.getY();
			// Clicks count only when there is run data and a selected run, since cells are painted
			// only then.
			if (rd == null || simForSelectedRun == null)
				return;		
			// These stay 0 until paintHeatMap has run once, which is what this check relies on.
			if (cellWidth < 1 || cellHeight < 1 || plotFloor < 1)
				return; // not painting graph; need to wait for data entry
			// Request focus if a click occurred, enable keyboard nav of heat map
			requestFocusInWindow();
			heatMapHasKeyboardFocus = true;
			// Example: plotLeft 120, cellWidth 23, click at x = 200 gives column 80/23 = 3;
			// plotFloor 450, cellHeight 27, y = 400 gives row 50/27 = 1; with 15 rows the run
			// index is 3*15+1 = 46.
			int xIdx = (x-plotLeft) / cellWidth;
			int yIdx = (plotFloor - y) / cellHeight;
			// ignore clicks outside map range
			if (xIdx < 0 || xIdx >= rd.numSensitivityParam1Variations)
				return;
			if (yIdx < 0 || yIdx >= rd.numSensitivityParam2Variations)
				return;
			// Choose the simulation result corresponding to the clicked cell.
			indexOfSelectedRun = (xIdx * rd.numSensitivityParam2Variations)+yIdx;		
			_setSim(rd.getSimFromRunData(indexOfSelectedRun), indexOfSelectedRun);
			// Keeps the results table's selected row in step with the highlighted cell.
			sa.getResultsTable().selectRowFromRunIndex(indexOfSelectedRun);
			RetirementSim selectedSim = rd.getSimFromRunData(indexOfSelectedRun);
			// generate detailed results window
			if (evt.getClickCount() == 2 && selectedSim != null) {
				sa.getResultsTable().new DetailedResultsPopup(selectedSim);
			}
		}

		public void mouseExited(MouseEvent evt) {
			// Clearing the flag and repainting drops the thick outline, and the usage tips window
			// is hidden.
			heatMapHasKeyboardFocus = false;
			toolTip.setVisible(false);
			repaint(); // turns off focus indicator
		}

		public void mouseReleased(MouseEvent evt) {
		}

		public void mouseClicked(MouseEvent e) {
		}

		public void mouseMoved(MouseEvent evt) {
			// The hover zone uses raw, unscaled pixels and is active only once run data exists;
			// the window is placed at panel point (20,50) converted to screen coordinates.
			if (rd != null && evt.getX() < 55 && evt.getY() < 40) {
				Point p = new Point(20, 50);
				SwingUtilities.convertPointToScreen(p, this);
			    // Show the usage tips popup just below the "Usage tips..." link
			    toolTip.setLocation(p.x,p.y);
				toolTip.setVisible(true);
			} else {
				toolTip.setVisible(false);
			}
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseDragged(MouseEvent e) {
		}

		
		/*
		 * keyboard event handlers
		 */
		
		public void keyPressed(KeyEvent e) {
			// Arrow keys work only while a run is selected; other keys leave newIdx unchanged and
			// are ignored.
			if (rd == null || simForSelectedRun == null)
				return;		
			int newIdx = indexOfSelectedRun;
			int code = e.getKeyCode();
			// With 10 rows, left and right move one column (index 34 to 24 or 44); down and up
			// move one row within the column, blocked at the bottom row (index % 10 == 0) and at
			// the top row ((index+1) % 10 == 0).
			if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_KP_LEFT) 
				newIdx -= rd.numSensitivityParam2Variations;
			else if (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_KP_DOWN) {
				if (indexOfSelectedRun % rd.numSensitivityParam2Variations != 0)
					newIdx--;
			}
			else if (code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_KP_RIGHT)
				newIdx += rd.numSensitivityParam2Variations;
			else if (code == KeyEvent.VK_UP|| code == KeyEvent.VK_KP_UP) {
				if ((indexOfSelectedRun+1) % rd.numSensitivityParam2Variations != 0)
					newIdx++;
			}
			// change the selected sim result, generate event for summary panel update
			if (newIdx != indexOfSelectedRun && newIdx >= 0 && newIdx < (rd.numSensitivityParam1Variations * rd.numSensitivityParam2Variations)) {	
				indexOfSelectedRun = newIdx;	
				_setSim( rd.getSimFromRunData(indexOfSelectedRun), indexOfSelectedRun);
				sa.getResultsTable().selectRowFromRunIndex(indexOfSelectedRun);
			}
		}

		public void keyTyped(KeyEvent e) {
		}

		public void keyReleased(KeyEvent e) {
		}
	}
	/*
	 * class SummaryInfoPanel - displays summary info of the current selected sim results
	 */
	class SummaryInfoPanel extends JPanel {		
		/**
		 * rs holds a copy of the outer selected run, taken in update() before the text is rebuilt.
		 */
		RetirementSim rs;
		StopLightPanel stoplightPanel;
		Boolean paintEnabled = true;
		// summary text variables
		private final static int NUM_SUMMARY_LINES = 11;
		private JLabel[] labelText = new JLabel[NUM_SUMMARY_LINES];
		private JLabel[] valueText = new JLabel[NUM_SUMMARY_LINES];
		private final static int SENSITIVITY_PARAMETER1      = 0;
		private final static int SENSITIVITY_PARAMETER2      = 1;
		private final static int SKIP_LINE_KEEP_BLANK  		 = 2;
		private final static int RETIREMENT_PORTFOLIO_VALUE  = 3;
		private final static int ENDING_PORTFOLIO_VALUE      = 4;
		private final static int BOTTOM10_PORTFOLIO_VALUE    = 5;
		private final static int TOP10_PORTFOLIO_VALUE       = 6;
		private final static int INITIAL_WITHDRAWAL          = 7;
		private final static int WITHDRAWAL_PERCENT_RANGE    = 8;
		private final static int PERCENT_EXPENSES_RANGE      = 9;
		private final static int ENDING_WITHDRAWAL           = 10;
		/**
		 * Row 10 shows exactly one of: the goal-seek return, the back-to-work probability, or the
		 * median ending withdrawal, chosen in setSummaryText.
		 */
		private final static int GOAL_SEEK_RETURN            = 10; // shares the line with ENDING_WITHDRAWAL
		private final static int BTW_PROBABILITY             = 10; // shares the line with ENDING_WITHDRAWAL
		
		public SummaryInfoPanel() {
			rs = null;
			setLayout(new FlowLayout());
			setPreferredSize(ScaleDPI.dimension(SUMMARY_PANEL_WIDTH, SENSITIVITY_GRAPH_PANEL_HEIGHT));
			setBackground(CustomizationMgr.SIM_GRAPH_COLOR);
			setOpaque(true);
			stoplightPanel= new StopLightPanel();
			stoplightPanel.setBackground(CustomizationMgr.SIM_GRAPH_COLOR);
			add(stoplightPanel);
			JPanel summaryTextPanel = new JPanel();
			summaryTextPanel.setBackground(CustomizationMgr.SIM_GRAPH_COLOR);
			// An 11-row, two-column grid holding a right-aligned label column and a value column,
			// added in row order.
			SGLayout sgLayout = new SGLayout(NUM_SUMMARY_LINES, 2, SGLayout.FILL, SGLayout.FILL, 1, 1);
			sgLayout.setColumnScale(1, 0.60);
			sgLayout.setMargins(5, 5, 5, 5); 
			summaryTextPanel.setLayout(sgLayout);
			summaryTextPanel.setVisible(true);
			float fontSize = 12.5f;
			// Every row starts with the same 12.5pt plain font; later bold changes persist on
			// individual labels until another branch resets them.
			Font normalFont = ScaleDPI.font(new JLabel(" ").getFont(),fontSize,Font.PLAIN);
			for (int i=0; i < NUM_SUMMARY_LINES; ++i) {
				labelText[i] = new JLabel(" ", JLabel.RIGHT);
				valueText[i] = new JLabel(" ");	
				labelText[i].setFont(normalFont);
				valueText[i].setFont(normalFont);
				// Row heights are the font size plus 2, scaled, so the rows stack tightly.
				labelText[i].setPreferredSize(new Dimension(ScaleDPI.coord(300), ScaleDPI.coord(fontSize+2.0f)));		
		        valueText[i].setPreferredSize(new Dimension(ScaleDPI.coord(75), ScaleDPI.coord(fontSize+2.0f)));
	
				summaryTextPanel.add(labelText[i]);
				summaryTextPanel.add(valueText[i]);
			}	
			// compress the summary panel v size to eliminate dead space
			JPanel righthandTextOuterPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			// The fixed 220 px height keeps the text block short under the stoplight, instead of
			// stretching to the panel height.
			summaryTextPanel.setPreferredSize(ScaleDPI.dimension(SUMMARY_PANEL_WIDTH, 220));
			righthandTextOuterPanel.setOpaque(false);
			righthandTextOuterPanel.add(summaryTextPanel);
			add(summaryTextPanel);
		}
		/*
		 *  clear() - restore panel to initial state prior to having results to display
		 */
		public void clear() {
			// Goes through the outer setSim so that the selected run, its index, the summary text
			// and the stoplight are all reset together.
			SensitivityGraph.this.setSim(null,0);
		}
		/*
		 *  update() - Update the summary info text, and repaint the stoplight for a new sim result.
		 */
		public void update() {
			// Text is filled only when both a run and run data exist; otherwise every row is
			// blanked. The stoplight always gets the current run, which may be null.
			rs = SensitivityGraph.this.simForSelectedRun; // local var for access by setSummaryText()
			if (SensitivityGraph.this.simForSelectedRun == null || SensitivityGraph.this.rd == null)
				clearSummaryText();
			else
				setSummaryText();
			stoplightPanel.setSim(SensitivityGraph.this.simForSelectedRun);
		}
		/*
		 * setSummaryText - update summary text for a new sim result
		 */
		private void setSummaryText() {
			// All values are read from the selected run's results; the final-year values use index
			// yearsInPlan of the yearly arrays.
			double endingPortfolioValue = rs.getTotalPortfolioValue(rs.yearsInPlan);
			double retirementStartPortfolioValue = rs.getPortfolioValueAtRetirement();
			double initialWithdrawalAmount = rs.getInitialWithdrawalAmount();
			double initialWithdrawalPercent = rs.getInitialWithdrawalPercent();
			// Reads the return inputs for the retirement start year; they are displayed only in
			// goal-seek return mode.
			double returnAvg = rs.yearlyInputs[rs.retirementStartYear].ReturnAvg; 
			double returnStdev = rs.yearlyInputs[rs.retirementStartYear].ReturnStdev;
			double endingWithdrawalAmount = rs.getEndingWithdrawalAmount();
			double endingWithdrawalPercent = rs.getEndingWithdrawalPercent();
			NumberFormat cf = NumberFormat.getCurrencyInstance();
			cf.setMinimumFractionDigits(0);
			cf.setMaximumFractionDigits(0);
			NumberFormat pf = NumberFormat.getPercentInstance();
			pf.setMinimumFractionDigits(1);
			labelText[SENSITIVITY_PARAMETER1].setText(SensitivityGraph.this.rd.param1Name+": ");
			// The parameter values come from the run data using the outer selected index, not from
			// rs.
			valueText[SENSITIVITY_PARAMETER1].setText(SensitivityGraph.this.rd.getParam1(indexOfSelectedRun).getDisplayString());
			labelText[SENSITIVITY_PARAMETER2].setText(SensitivityGraph.this.rd.param2Name+": ");
			valueText[SENSITIVITY_PARAMETER2].setText(SensitivityGraph.this.rd.getParam2(indexOfSelectedRun).getDisplayString());
			labelText[RETIREMENT_PORTFOLIO_VALUE].setText("Portfolio Value at Retirement: ");
			valueText[RETIREMENT_PORTFOLIO_VALUE].setText(cf.format(retirementStartPortfolioValue));
			labelText[ENDING_PORTFOLIO_VALUE].setText("Median Ending Portfolio Value: ");
			valueText[ENDING_PORTFOLIO_VALUE].setText(cf.format(endingPortfolioValue));
			labelText[BOTTOM10_PORTFOLIO_VALUE].setText("Bottom 10% Ending Portfolio: ");
			valueText[BOTTOM10_PORTFOLIO_VALUE].setText(cf.format(rs.yearlyOutputs[rs.yearsInPlan].bottomNPercentBalance));
			labelText[TOP10_PORTFOLIO_VALUE].setText("Top 90% Ending Portfolio: ");
			valueText[TOP10_PORTFOLIO_VALUE].setText(cf.format(rs.yearlyOutputs[rs.yearsInPlan].topNPercentBalance));
			// The percent suffix is added only when the initial withdrawal percent is non-zero.
			String str = "";
			if (initialWithdrawalPercent != 0.0)
				str = " ("+pf.format(initialWithdrawalPercent)+")";
			// The fonts are derived from the rows' current fonts, and because bold or plain
			// settings persist between calls, each branch sets the fonts of the rows it writes.
			Font boldFont = valueText[INITIAL_WITHDRAWAL].getFont().deriveFont(Font.BOLD);
			Font normalFont = labelText[INITIAL_WITHDRAWAL].getFont().deriveFont(Font.PLAIN);
			// In goal-seek withdrawal mode the withdrawal is the sought result, so it is shown in
			// bold as both a percent and an amount.
			if (rs.gsMode == RetirementSim.GOAL_SEEK_MODE_WITHDRAWAL) {
				labelText[WITHDRAWAL_PERCENT_RANGE].setText("Goal Seek Withdrawal Percent: ");
				valueText[WITHDRAWAL_PERCENT_RANGE].setText(pf.format(initialWithdrawalPercent));
				valueText[WITHDRAWAL_PERCENT_RANGE].setFont(boldFont);
				labelText[INITIAL_WITHDRAWAL].setText("Goal Seek Withdrawal: ");
				valueText[INITIAL_WITHDRAWAL].setText(cf.format(initialWithdrawalAmount));
				labelText[INITIAL_WITHDRAWAL].setFont(boldFont);
				valueText[INITIAL_WITHDRAWAL].setFont(boldFont);
			} else {
				labelText[WITHDRAWAL_PERCENT_RANGE].setText("Withdrawal Rate Range: ");
				valueText[WITHDRAWAL_PERCENT_RANGE].setText(rs.getWithdrawalRateRangeString());
				valueText[WITHDRAWAL_PERCENT_RANGE].setFont(boldFont);
				labelText[INITIAL_WITHDRAWAL].setText("Initial Withdrawal Amount: ");
				valueText[INITIAL_WITHDRAWAL].setText(cf.format(initialWithdrawalAmount)+str);
				labelText[INITIAL_WITHDRAWAL].setFont(normalFont);
				valueText[INITIAL_WITHDRAWAL].setFont(normalFont);
			} 
			NumberFormat pf2 = NumberFormat.getPercentInstance();
			pf2.setMinimumFractionDigits(0);
			NumberFormat df2 = NumberFormat.getInstance();
			df2.setMinimumFractionDigits(0);
			double lowestPPMaintained = rs.lowestMedianPPMaintained;
			// The low value is multiplied by 100 and printed as a plain number, and the high value
			// is formatted as a percent, so 0.85 and 1.0 give "85-100%".
			String PPMaintained = df2.format(lowestPPMaintained*100.0)+"-"+pf2.format(rs.highestMedianPPMaintained);
			labelText[PERCENT_EXPENSES_RANGE].setText("Percent of Expenses Funded: ");
			valueText[PERCENT_EXPENSES_RANGE].setText(PPMaintained);
			
			// Return mode takes priority; otherwise btwMaxYear == 0 selects the ending withdrawal
			// and any other value selects the back-to-work probability.
			if (rs.gsMode == RetirementSim.GOAL_SEEK_MODE_RETURN) {
				labelText[GOAL_SEEK_RETURN].setText("Goal-Seek Portfolio Return: ");
				valueText[GOAL_SEEK_RETURN].setText(pf.format(returnAvg)+ " (" + pf.format(returnStdev) + ")");
				labelText[GOAL_SEEK_RETURN].setFont(boldFont);
				valueText[GOAL_SEEK_RETURN].setFont(boldFont);
			} else {
				if (rs.btwMaxYear == 0) {	
					labelText[ENDING_WITHDRAWAL].setText("Median Ending Withdrawal: ");
					str = "";
					if (endingWithdrawalPercent != 0.0)
						str = " (" + pf.format(endingWithdrawalPercent) + ")";
					valueText[ENDING_WITHDRAWAL].setText(cf.format(endingWithdrawalAmount) + str);
					labelText[ENDING_WITHDRAWAL].setFont(normalFont);
					valueText[ENDING_WITHDRAWAL].setFont(normalFont);
				} else {
					labelText[BTW_PROBABILITY].setText("Back-to-work Probability: ");
					valueText[BTW_PROBABILITY].setText(pf.format(rs.probabilityOfBackToWork));
					labelText[BTW_PROBABILITY].setFont(boldFont);
					valueText[BTW_PROBABILITY].setFont(boldFont);
				}
			} 	
		}
		/*
		 * clearSummaryText() - clear all info in the summary panel
		 */
		private void clearSummaryText() {
			// Setting a single space rather than empty text keeps each label's height, so the grid
			// does not collapse.
			for (int i=0; i < NUM_SUMMARY_LINES; ++i) {
				labelText[i].setText(" ");
				valueText[i].setText(" ");
			}
		}
		/*
		 * inner class StopLightPanel displays the stop light image for the currently selected
		 * simulation run.
		 */
		private class StopLightPanel extends JPanel {
			/**
			 * Draws the stoplight and the headline numbers for whichever run setSim last supplied.
			 */
			RetirementSim sim;
			private boolean paintEnabled = true;
			final static int TOTAL_DRAW_WIDTH = 270;
			final static int TOTAL_DRAW_HEIGHT = 95;
			/**
			 * Red when either the probability of success or the lowest percent of expenses funded
			 * is below the fail level; yellow when either is below the warn level; green
			 * otherwise.
			 */
			static final double PP_PERCENT_WARN_LEVEL = 0.89499;
			static final double PP_PERCENT_FAIL_LEVEL = 0.74499;
			static final double PROB_SUCCESS_WARN_LEVEL = 0.89499;
			static final double PROB_SUCCESS_FAIL_LEVEL = 0.74499;
			
			public StopLightPanel() {
				sim = null;
				setPreferredSize(new Dimension(scale(TOTAL_DRAW_WIDTH), scale(TOTAL_DRAW_HEIGHT)));
				setVisible(true);
			}
			/*
			 * setSim() - tell the panel which simulation to display
			 */
			public void setSim(RetirementSim newSim) {
				sim = newSim;
			}
			/*
			 * paint() - update display of stoplight, prob of success, and average shortfall
			 */
			public void paint(Graphics g) {
				super.paint(g);
				Graphics2D g2d = (Graphics2D) g;
				int xStart,yStart;
				// Nothing is drawn when there is no run or when the run's output is not marked
				// valid.
				if (sim == null || paintEnabled == false)
					return;
				if (sim.outputValid == false)
					return; // no valid simulation result to display
				// The centering offsets are halved with a right shift and kept at least 1.
				xStart = (getWidth() - scale(TOTAL_DRAW_WIDTH)) >> 1;
				yStart = (getHeight() - scale(TOTAL_DRAW_HEIGHT)) >> 1;
				if (xStart < 1)
					xStart = 1; 
				if (yStart < 1)
					yStart = 1; 
				xStart = 1;
				yStart = 1;
				paintStopLight(g, xStart, yStart);
				g2d.setPaint(Color.BLACK);
				g2d.setFont(ScaleDPI.font(displayScale, g2d.getFont(), 18, Font.BOLD));
				NumberFormat pf1 = NumberFormat.getPercentInstance();
				pf1.setMinimumFractionDigits(0);
				// Text positions are fixed scaled offsets from the drawing origin, to the right of
				// the stoplight graphic.
				g2d.drawString("Probability of Success", xStart+scale(37), yStart+scale(34));
				g2d.drawString(pf1.format(sim.probabilityOfSuccess)+"", xStart+scale(109), yStart+scale(59));
				g2d.setFont(ScaleDPI.font(displayScale, g2d.getFont(), 14, Font.PLAIN));
				NumberFormat pf2 = NumberFormat.getPercentInstance();
				pf2.setMinimumFractionDigits(0);
				String avgShortfall = "Average Spending Shortfall: " + pf2.format(sim.averageShortfallPercent);
				g2d.drawString(avgShortfall, xStart+scale(35), yStart+scale(79));
			}
			/*
			 * paintStopLight()
			 * Draw the stoplight graphic, lighting the red, yellow or green light based on the
			 * probability of success and the lowest percent of expenses funded.
			 * _xStart, _yStart is the upper left corner of the drawing area.
			 */
			private void paintStopLight(Graphics g, int _xStart, int _yStart) {
				// Without plan years there is nothing to rate, so the graphic is skipped.
				if (sim.yearsInPlan == 0)
					return;
				final int FAILURE_RED_LIGHT = 0;
				final int WARNING_YELLOW_LIGHT = 1;
				final int SUCCESS_GREEN_LIGHT = 2;
				final int STOPLIGHT_WIDTH = 16;
				final int STOPLIGHT_HEIGHT = 46;
				final int LT_SOLID_DIAMETER = 14;
				final int LT_X_DISPLACEMENT = 1;

				int yStart = _yStart + scale(25); // top of stoplight
				int xStart = _xStart + scale(5);
				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				// Choose the stoplight light based on PMC and probability of success
				int stopLight;
				double PercentPPMaintained = sim.lowestMedianPPMaintained;
				double ProbabilityOfSuccess = sim.probabilityOfSuccess;
				// Example: probability 0.80 with lowest percent funded 0.95 clears both fail
				// levels but is under the probability warn level, so the yellow light is lit.
				if ((ProbabilityOfSuccess < PROB_SUCCESS_FAIL_LEVEL) || (PercentPPMaintained < PP_PERCENT_FAIL_LEVEL))
					stopLight = FAILURE_RED_LIGHT;
				else if ((ProbabilityOfSuccess < PROB_SUCCESS_WARN_LEVEL) || (PercentPPMaintained < PP_PERCENT_WARN_LEVEL))
					stopLight = WARNING_YELLOW_LIGHT;
				else
					stopLight = SUCCESS_GREEN_LIGHT;
				// Building a stoplight: fill the YELLOW background, punch black holes in
				// the background, and fill red, yellow or green as appropriate
				// BACKGROUND
				g2d.setPaint(Color.YELLOW);
				// The housing is a scaled 16 by 46 yellow block; the three black lamp holes are
				// spaced 15 scaled pixels apart, top to bottom for red, yellow and green.
				g2d.fill(new Rectangle2D.Double(xStart, yStart,
						scale(STOPLIGHT_WIDTH), scale(STOPLIGHT_HEIGHT)));
				// LAYER DRAWN IN BLACK
				g2d.setPaint(Color.BLACK);
				// RED LIGHT AREA
				g2d.fill(new Ellipse2D.Double(
						xStart + LT_X_DISPLACEMENT,
						yStart + LT_X_DISPLACEMENT, scale(LT_SOLID_DIAMETER),
						scale(LT_SOLID_DIAMETER)));
				// YELLOW LIGHT AREA
				g2d.fill(new Ellipse2D.Double(
						xStart + LT_X_DISPLACEMENT,
						yStart + LT_X_DISPLACEMENT + scale(15), scale(LT_SOLID_DIAMETER),
						scale(LT_SOLID_DIAMETER)));
				// GREEN LIGHT AREA
				g2d.fill(new Ellipse2D.Double(xStart + LT_X_DISPLACEMENT,
						yStart + LT_X_DISPLACEMENT + scale(30), scale(LT_SOLID_DIAMETER),
						scale(LT_SOLID_DIAMETER)));

				// The lit lamp is filled one scaled pixel inside its black hole, so a black ring
				// stays visible around it.
				if (stopLight == FAILURE_RED_LIGHT) {
					g2d.setPaint(Color.RED);
					g2d.fill(new Ellipse2D.Double(
							xStart + LT_X_DISPLACEMENT + scale(1),
							yStart + LT_X_DISPLACEMENT + scale(1),
							scale(LT_SOLID_DIAMETER - 2), scale(LT_SOLID_DIAMETER - 2)));
				}
				if (stopLight == WARNING_YELLOW_LIGHT) {
					g2d.setPaint(Color.YELLOW);
					g2d.fill(new Ellipse2D.Double(
							xStart + LT_X_DISPLACEMENT + scale(1),
							yStart + LT_X_DISPLACEMENT + scale(1) + scale(15),
							scale(LT_SOLID_DIAMETER - 2), scale(LT_SOLID_DIAMETER - 2)));
				}
				if (stopLight == SUCCESS_GREEN_LIGHT) {
					g2d.setPaint(Color.GREEN);
					g2d.fill(new Ellipse2D.Double(
							xStart + LT_X_DISPLACEMENT + scale(1),
							yStart + LT_X_DISPLACEMENT + scale(1) + scale(30),
							scale(LT_SOLID_DIAMETER - 2), scale(LT_SOLID_DIAMETER - 2)));
				}
			}
		}
	}
	/*
	 * class SensitivityGraphControlPanel: panel contains controls to choose the output value to be graphed,
	 * and a slider to set the heat map color transition levels
	 */
	class SensitivityGraphControlPanel extends JPanel implements ActionListener, ChangeListener {
		/**
		 * These texts double as action commands, which actionPerformed checks together with the
		 * event source.
		 */
		final String PREV_OUTPUT_BUTTON_TEXT = new String("<");
		final String NEXT_OUTPUT_BUTTON_TEXT = new String(">");
		JButton prevOutputButton, nextOutputButton;
		JLabel currentOutputName;
		
		RangeSlider thresholdSlider;
		JLabel lowerThreshold, upperThreshold;
		/*
		 * SensitivityGraphControlPanel()
		 * Constructor - create the panel
		 */
		public SensitivityGraphControlPanel() {
			setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			setOpaque(true);
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			// The height is capped so the vertical BoxLayout of the outer panel gives the extra
			// space to the graph row, not to this row.
			setMaximumSize(ScaleDPI.dimension(Integer.MAX_VALUE, 50));
			
			// left-aligned row of graph controls
			JPanel graphControlPanel = new JPanel();
			graphControlPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			graphControlPanel.setBackground(CustomizationMgr.SIM_BACKGROUND_COLOR);
			
			JPanel outputSelectionPanel = new JPanel();
			outputSelectionPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			outputSelectionPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
			outputSelectionPanel.setOpaque(true);
			outputSelectionPanel.setBackground(Color.white);
			// Button panel
			prevOutputButton = new JButton(PREV_OUTPUT_BUTTON_TEXT);
			prevOutputButton.setMargin(new Insets(0,ScaleDPI.coord(6),1,ScaleDPI.coord(6)));	
			prevOutputButton.setFont(ScaleDPI.font(prevOutputButton.getFont(),12,Font.PLAIN));
			prevOutputButton.setFocusable(false);  // disable focus-painting for this button
			prevOutputButton.addActionListener(this);
			
			nextOutputButton = new JButton(NEXT_OUTPUT_BUTTON_TEXT);
			nextOutputButton.setMargin(new Insets(0,ScaleDPI.coord(6),1,ScaleDPI.coord(6)));
			nextOutputButton.setFont(ScaleDPI.font(nextOutputButton.getFont(),12,Font.PLAIN));
			nextOutputButton.setFocusable(false);  // disable focus-painting for this button
			nextOutputButton.addActionListener(this);
			// Current output name label (panel)
			currentOutputName = new JLabel(" "+heatMapPanel.getSelectedOutputName());
			currentOutputName.setFont(ScaleDPI.font(currentOutputName.getFont(),12,Font.PLAIN));
			currentOutputName.setOpaque(false);
			currentOutputName.setPreferredSize(ScaleDPI.dimension(180, 13));
			// compress the output name panel , buttons to eliminate unnecessary space
			outputSelectionPanel.add(currentOutputName);		
			outputSelectionPanel.add(prevOutputButton);
			outputSelectionPanel.add(nextOutputButton);
			JLabel outputLabel = new JLabel("    Output to Graph: ");
			outputLabel.setFont(ScaleDPI.font(outputLabel.getFont(), 12, Font.PLAIN));
			graphControlPanel.add(outputLabel);
			graphControlPanel.add(outputSelectionPanel);
			// Range Slider
			thresholdSlider = new RangeSlider();
			// The slider starts at the color table's thresholds (50 and 90), so slider, labels and
			// colors agree from the start.
			thresholdSlider.setValue(heatMapPanel.heatMapColors.getLowerThreshold());
			thresholdSlider.setUpperValue(heatMapPanel.heatMapColors.getUpperThreshold());
			thresholdSlider.addChangeListener(this);
			lowerThreshold = new JLabel("Red " + Integer.toString(
					heatMapPanel.heatMapColors.getLowerThreshold()) + "%", JLabel.RIGHT);
			lowerThreshold.setFont(ScaleDPI.font(lowerThreshold.getFont(), 12, Font.PLAIN));
			upperThreshold = new JLabel("Green " + Integer.toString(
					heatMapPanel.heatMapColors.getUpperThreshold()) + "%");
			upperThreshold.setFont(ScaleDPI.font(upperThreshold.getFont(), 12, Font.PLAIN));
			// Threshold Slider Panel
			JLabel thresholdLabel = new JLabel("           Color Transition Levels: ");
			thresholdLabel.setFont(ScaleDPI.font(thresholdLabel.getFont(), 12, Font.PLAIN));
			graphControlPanel.add(thresholdLabel);
			graphControlPanel.add(lowerThreshold);
			graphControlPanel.add(thresholdSlider);
			graphControlPanel.add(upperThreshold);
			add(graphControlPanel);
		}
		/*
		 * actionPerformed() - handle Next/Previous output button actions
		 */
		public void actionPerformed(ActionEvent evt) {
			String op = evt.getActionCommand();
			Object source = evt.getSource();
			// Each step moves the output index by one, clamps it in setSelectedOutput, updates the
			// label and repaints the map with the new output's colors and range.
			if (source.equals(prevOutputButton) && op.equals(PREV_OUTPUT_BUTTON_TEXT)) {
				heatMapPanel.setSelectedOutput(heatMapPanel.getSelectedOutput()-1);
				currentOutputName.setText(" "+heatMapPanel.getSelectedOutputName());
				heatMapPanel.repaint();
			}
			else if (source.equals(nextOutputButton) && op.equals(NEXT_OUTPUT_BUTTON_TEXT)) {
				heatMapPanel.setSelectedOutput(heatMapPanel.getSelectedOutput()+1);
				currentOutputName.setText(" "+heatMapPanel.getSelectedOutputName());
				heatMapPanel.repaint();
			}
		}

		public void stateChanged(ChangeEvent e) {
			RangeSlider thresholdSlider = (RangeSlider)e.getSource();
			// The lower threshold is applied first and clamped against the old upper value, then
			// the upper threshold against the new lower; the labels show the stored, clamped
			// values, not the raw slider positions.
			heatMapPanel.heatMapColors.setLowerThreshold(thresholdSlider.getValue());
			heatMapPanel.heatMapColors.setUpperThreshold(thresholdSlider.getUpperValue());
			lowerThreshold.setText("Red " + Integer.toString(
					heatMapPanel.heatMapColors.getLowerThreshold()) + "%");
			upperThreshold.setText("Green " + Integer.toString(
					heatMapPanel.heatMapColors.getUpperThreshold()) + "%");
			// Changing a threshold rebuilds the color table, so only a repaint is needed to
			// recolor every cell and the key.
			heatMapPanel.repaint();
		}
	}
}
