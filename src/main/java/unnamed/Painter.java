/*
 * Draws images, regions, shapes and text on a Graphics. Each point is shifted by offsetX and
 * offsetY, and alignX and alignY turn the caller's anchor into a top-left position, so every final
 * call uses anchor 20 (TOP|LEFT). The class also holds the current font for measuring text, along
 * with colour helpers, a font table and an image loader that retries.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Painter {
	/**
	 * Must match the font set on the Graphics, because drawText measures with it; setFont updates
	 * both.
	 */
	private Font font = getFont(0);
	private int offsetX;
	private int offsetY;
	
	/**
     * 画像 img をアンカー位置に合わせてgに描画する。
     * @param g
     * @param img
     * @param xp X座標
     * @param yp Y座標
     * @param anchor アンカー値
     */
    public void drawImage(Graphics g, Image img, int xp, int yp, int anchor) {
        g.drawImage(img, alignX(xp, img.getWidth(), anchor) + offsetX, alignY(yp, img.getHeight(), anchor) + offsetY, 20);
    }
    
    public void drawImageRegion(Graphics g, Image img, int x1, int y1, int x_src, int y_src,
            int width, int height, int anchor) {
    	// Draws the region untransformed, through the clipping path.
    	drawImageRegionClipped(g, img, x_src, y_src, width, height, 0, x1, y1, anchor);
	}

    public void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
    }
    
    public void drawRectAligned(Graphics g, int x1, int y1, int wp, int hp, int anchor) {
        g.drawRect(alignX(x1, wp, anchor) + offsetX, alignY(y1, hp, anchor) + offsetY, wp, hp);
    }
    
    public void drawRect(Graphics g, int x1, int y1, int wp, int hp) {
        drawRectAligned(g, x1, y1, wp, hp, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * 画像 img の一部を画像の範囲内に切り詰めてgに描画する。
     * @param g
     * @param img
     * @param xp X座標
     * @param yp Y座標
     * @param anchor アンカー値
     */
    public void drawImageRegionClipped(Graphics g, Image img, int x_src, int y_src,
        int width, int height, int transform, int xp, int yp, int anchor) {
    	
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        
        // A negative source origin shortens the region: x_src -5 with width 20 becomes x_src 0 and
        // width 15.
        if (x_src < 0) {
            width += x_src;
            x_src = 0;
        }
        if (y_src < 0) {
            height += y_src;
            y_src = 0;
        } 
        
        if (width <= 0 || height <= 0) {
            return;
        }
        
        // A region that starts outside the image draws nothing.
        if (x_src >= imgW || y_src >= imgH) {
            return;
        }
        width = Math.min(width, imgW);
        height = Math.min(height, imgH);
        
        // Trims the region to the image edge: imgW 50, x_src 40 and width 20 give width 10.
        if (x_src + width >= imgW) {
        	width = imgW - x_src;
        } 
        if (y_src + height >= imgH) {
        	height = imgH - y_src;
        }
        
        g.drawRegion(img, x_src, y_src, width, height, transform, alignX(xp, width, anchor) + offsetX, alignY(yp, height, anchor) + offsetY, 20);
    }
    
    
	public void drawText(Graphics g, String str, int xp, int yp, int anchor) {
		// Width and height come from this.font, so the anchor applies to the text's measured box.
		g.drawString(str, alignX(xp, this.font.stringWidth(str), anchor) + this.offsetX, alignY(yp, this.font.getHeight(), anchor) + this.offsetY, 20);
	}
	
	public void drawArc(Graphics g, int x_min, int y_min, int width, int height, int startAngle, int arcAngle){
		// Fills the arc rather than stroking it.
		g.fillArc(x_min + this.offsetX, y_min + this.offsetY, width, height, startAngle, arcAngle);
	}
    
	public void fillRectAligned(Graphics g, int x1, int y1, int wp, int hp, int anchor) {
        g.fillRect(alignX(x1, wp, anchor) + offsetX, alignY(y1, hp, anchor) + offsetY, wp, hp);
    }
    
    public void fillRect(Graphics g, int x1, int y1, int wp, int hp) {
        // Takes no anchor; x1, y1 is the top-left corner.
        g.fillRect(x1 + offsetX, y1 + offsetY, wp, hp);
    }
	
	public void setFont(Graphics g, Font f)  {
		if (f == null) {
			return;
		}
		this.font = f;
		g.setFont(this.font);
	}
	
	public static void setColor(Graphics g, int rgb) {
		// Drops any bits above the low 24, so an alpha byte is ignored.
		g.setColor(rgb & 0xFFFFFF);
	}
	
	public static void setRgbColor(Graphics g, int r, int g2, int b) {
		g.setColor(r & 0xFF, g2 & 0xFF, b & 0xFF);
	}	
	
	public static int alignX(int x, int width, int anchor) {
        // RIGHT moves x left by the full width and HCENTER by half the width: x 100 with width 40
        // gives 60 or 80. Otherwise x stays as the left edge.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        }
        return x;
    }
    
    public static int alignY(int y, int height, int anchor) {
        // BOTTOM and VCENTER work the same way vertically; otherwise y is the top.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        }
        return y;
    }
    
	
    public static Font getFont(int index) {
        // Indexes 0 to 4 all give the small plain system font; any other index throws
        // IllegalArgumentException.
        switch(index) {
        case 0:
            return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        case 2:
        case 1:
            return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        case 3:
            return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        case 4:
            return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        default:
            throw new IllegalArgumentException();
        }
    }
    
    /**
     * 画像を読み込む。失敗時は10回まで再試行する。
     * @param url
     * @return
     * @throws Throwable
     */
    public static Image loadImage(String url) throws Throwable {
    	// Only absolute resource paths are accepted.
    	if (!url.startsWith("/")) {
    		throw new IllegalArgumentException("'url' is invalid : " + url);
    	}    	
    	int retryCount = 0;
    	Throwable ex = null;
    	Image img = null;
    	while (true) {
	    	try {
				img = Image.createImage(url);	
				return img;
			} catch (Throwable t) {
				// After the tenth failed attempt the last error is thrown; between attempts the
				// loader waits 50 ms.
				if (++retryCount >= 10) {
					ex = t;
					break;
				}
				try {
					Thread.sleep(50);
				} catch (Throwable t2) {}
			}
    	}
    	throw ex;
    }
}
