/*
 * Draws a loading panel that fills the box: a background, a band with two rule lines, a message
 * with an optional percentage above a row of ten cells, and a hint below the cells. The
 * constructor derives the cell sizes from the box width, and drawProgress fills one cell per 10
 * percent.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressBar {
	private Font font;
	private int boxWidth;
	private int boxHeight;
	private int areaWidth;
	private int areaHeight;
	private int cellWidth;
	private int cellHeight;
	private String message;
	private String hint;
	private int[] colors;

	public ProgressBar(int w, int h, String message, String hint) {
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Colours by index: background, band, rule lines, filled cell, empty cell, text.
		this.colors = new int[] { 0, 160, 16777215, 65535, 128, 16777215 };
		this.boxWidth = w;
		this.boxHeight = h;
		this.areaWidth = this.boxWidth;
		this.areaHeight = this.boxHeight;
		// Each cell is a twentieth of the width and 5/3 as tall, so w 240 gives 12 by 20.
		this.cellWidth = this.boxWidth / 20;
		this.cellHeight = this.cellWidth * 5 / 3;
		setMessage(message);
		this.hint = (hint == null ? "" : hint);
	}

	public void resetSize(int w, int h) {
		this.areaWidth = this.boxWidth;
		this.areaHeight = this.boxHeight;
	}

	public void setMessage(String message) {
		this.message = (message == null ? "" : message);
	}

	public void drawProgress(Graphics g, int progress) {
		draw(g, 2, progress);
	}

	private void draw(Graphics g, int type, int current) {
		int height = this.font.getHeight() + 2;

		// The area equals the box after construction and after resetSize, so both offsets are 0.
		int offX = (this.areaWidth - this.boxWidth) / 2;
		int offY = (this.areaHeight - this.boxHeight) / 2;

		int centerX = this.boxWidth / 2 + offX;
		int centerY = this.boxHeight / 2 + offY;
		// Each of the ten cells takes cellWidth plus 2 px: width 240 gives a 140 px row starting
		// at x 50.
		int left = centerX - 10 * (this.cellWidth + 2) / 2;
		int top = centerY - this.cellHeight / 2;

		int wt = this.font.stringWidth(this.message);
		if ((type == 2) && (current >= 0)) {
			// Reserves room for the widest percentage so the message does not shift as the number
			// grows.
			wt += this.font.stringWidth(" 100%");
		}
		int xt = centerX - wt / 2;
		int yt = top - height - 6;

		int xh = centerX - this.font.stringWidth(this.hint) / 2;
		int yh = top + this.cellHeight + 6;

		g.setFont(this.font);

		g.setColor(this.colors[0]);
		g.fillRect(offX, offY, this.boxWidth, this.boxHeight);

		g.setColor(this.colors[1]);
		g.fillRect(offX, yt - 6, this.boxWidth, yh - yt + height + 4 + 12);

		g.setColor(this.colors[2]);
		g.fillRect(offX, yt - 6, this.boxWidth, 1);
		g.fillRect(offX, yh + height + 5 + 4, this.boxWidth, 1);

		g.setColor(this.colors[5]);
		g.drawString(this.message, xt, yt, 20);
		if ((type == 2) && (current >= 0)) {
			String strPerc = " " + current + "%";
			int xPerc = xt + this.font.stringWidth(this.message);
			// Right-aligns shorter percentages within the reserved width.
			if (this.font.stringWidth(" 100%") - this.font.stringWidth(strPerc) > 0) {
				xPerc += this.font.stringWidth(" 100%")
						- this.font.stringWidth(strPerc);
			}
			g.drawString(strPerc, xPerc, yt, 20);
		}
		g.setColor(this.colors[5]);
		g.drawString(this.hint, xh, yh, 20);

		int x = left;
		for (int i = 0; i < 10; i++) {
			if (type == 1) {
				// Type 1 lights only the cell at index current.
				if (i == current)
					g.setColor(this.colors[3]);
				else
					g.setColor(this.colors[4]);
			} else if (type == 2) {
				// Type 2 lights cell i once current reaches (i+1)*10, so 35 lights three cells.
				if (current >= (i + 1) * 10)
					g.setColor(this.colors[3]);
				else {
					g.setColor(this.colors[4]);
				}
			}

			// Leaves a one-pixel gap on each side of every cell.
			x++;
			g.fillRect(x, top, this.cellWidth, this.cellHeight);
			x += this.cellWidth;
			x++;
		}
	}
}
