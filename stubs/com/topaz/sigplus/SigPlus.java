/*
 * Stand-in for the Topaz SigPlus component and the LCD signature pad it drives (a device not here).
 * Its area on screen plays the pad: it spans a fixed range of tablet units, shows the 240 x 64 LCD
 * stretched over it with the ink on top, and the mouse pressed and dragged on it is the pen while
 * the tablet state is 1. Only the members the applet calls; those with no part to play here do nothing.
 */
package com.topaz.sigplus;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class SigPlus extends JComponent {
	private static final long serialVersionUID = 1L;
	private static final int TABLET_WIDTH = 2700, TABLET_HEIGHT = 1000, LCD_WIDTH = 240, LCD_HEIGHT = 64;

	private final BufferedImage lcd = new BufferedImage(LCD_WIDTH, LCD_HEIGHT, BufferedImage.TYPE_INT_RGB);
	private final List<List<Point>> ink = new ArrayList<>(); // strokes, in tablet units
	private final Map<Integer, Rectangle> hotSpots = new HashMap<>();
	private Rectangle sigWindow = new Rectangle(TABLET_WIDTH, TABLET_HEIGHT);
	private int tabletState, xStart, xStop, yStart, yStop, imageXSize, imageYSize;
	private float penWidth;

	public SigPlus() {
		setPreferredSize(new Dimension(3 * LCD_WIDTH, 3 * LCD_HEIGHT));
		Graphics g = lcd.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, LCD_WIDTH, LCD_HEIGHT);
		g.dispose();
		MouseAdapter pen = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				pen(e, true);
			}

			public void mouseDragged(MouseEvent e) {
				pen(e, false);
			}
		};
		addMouseListener(pen);
		addMouseMotionListener(pen);
	}

	private synchronized void pen(MouseEvent e, boolean down) {
		if (tabletState == 1) {
			if (down || ink.isEmpty()) {
				ink.add(new ArrayList<>());
			}
			ink.get(ink.size() - 1).add(new Point(e.getX() * TABLET_WIDTH / getWidth(), e.getY() * TABLET_HEIGHT / getHeight()));
			repaint();
		}
	}

	protected synchronized void paintComponent(Graphics g) {
		g.drawImage(lcd, 0, 0, getWidth(), getHeight(), null);
		drawInk((Graphics2D) g, 0, 0, getWidth() / (double) TABLET_WIDTH, getHeight() / (double) TABLET_HEIGHT);
	}

	private void drawInk(Graphics2D g, int x0, int y0, double sx, double sy) {
		g.setColor(Color.BLACK);
		for (List<Point> stroke : ink) {
			Point last = stroke.get(0);
			for (Point p : stroke) {
				g.drawLine((int) ((last.x - x0) * sx), (int) ((last.y - y0) * sy), (int) ((p.x - x0) * sx), (int) ((p.y - y0) * sy));
				last = p;
			}
		}
	}

	/* coords 1: LCD pixels, where the LCD is painted; coords 0: tablet units */
	private static Rectangle area(int coords, int x, int y, int width, int height) {
		return coords == 1
				? new Rectangle(x * TABLET_WIDTH / LCD_WIDTH, y * TABLET_HEIGHT / LCD_HEIGHT,
						width * TABLET_WIDTH / LCD_WIDTH, height * TABLET_HEIGHT / LCD_HEIGHT)
				: new Rectangle(x, y, width, height);
	}

	public void lcdWriteImage(int dest, int mode, int x, int y, int width, int height, Image image) {
		Graphics g = lcd.getGraphics();
		g.drawImage(new ImageIcon(image).getImage(), x, y, width, height, null); // loaded in full first
		g.dispose();
		repaint();
	}

	public synchronized void clearTablet() {
		ink.clear();
		repaint();
	}

	public void setTabletState(int state) {
		tabletState = state;
	}

	public int getTabletState() {
		return tabletState;
	}

	public synchronized void keyPadSetSigWindow(int coords, int x, int y, int width, int height) {
		sigWindow = area(coords, x, y, width, height);
	}

	/* drops the ink outside the signing window */
	public synchronized void keyPadClearSigWindow(int outside) {
		for (List<Point> stroke : ink) {
			stroke.removeIf(p -> !sigWindow.contains(p));
		}
		ink.removeIf(List::isEmpty);
		repaint();
	}

	public synchronized void keyPadAddHotSpot(int key, int coords, int x, int y, int width, int height) {
		hotSpots.put(key, area(coords, x, y, width, height));
	}

	public synchronized void keyPadClearHotSpotList() {
		hotSpots.clear();
	}

	/* the ink points inside the hot spot */
	public synchronized int keyPadQueryHotSpot(int key) {
		Rectangle spot = hotSpots.getOrDefault(key, new Rectangle());
		int count = 0;
		for (List<Point> stroke : ink) {
			for (Point p : stroke) {
				if (spot.contains(p)) {
					count++;
				}
			}
		}
		return count;
	}

	/* white, the ink in black, the capture window scaled onto the image */
	public synchronized BufferedImage sigImage() {
		BufferedImage image = new BufferedImage(imageXSize, imageYSize, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, imageXSize, imageYSize);
		g.setStroke(new BasicStroke(penWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		drawInk(g, xStart, yStart, imageXSize / (double) (xStop - xStart), imageYSize / (double) (yStop - yStart));
		g.dispose();
		return image;
	}

	/* the stand-in's own form: a line a stroke, its points as x,y in tablet units */
	public synchronized void exportSigFile(String path) {
		try (PrintWriter out = new PrintWriter(path)) {
			for (List<Point> stroke : ink) {
				for (Point p : stroke) {
					out.print(p.x + "," + p.y + " ");
				}
				out.println();
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	public void setTabletXStart(int x) {
		xStart = x;
	}

	public void setTabletXStop(int x) {
		xStop = x;
	}

	public void setTabletYStart(int y) {
		yStart = y;
	}

	public void setTabletYStop(int y) {
		yStop = y;
	}

	public void setImageXSize(int width) {
		imageXSize = width;
	}

	public void setImageYSize(int height) {
		imageYSize = height;
	}

	public void setImagePenWidth(float width) {
		penWidth = width;
	}

	public void setTabletComPort(String port) {
	}

	public void setTabletComTest(boolean test) {
	}

	public void setTabletModel(String model) {
	}

	public void setTabletLogicalXSize(int size) {
	}

	public void setTabletLogicalYSize(int size) {
	}

	public void setLCDTabletMap(int... map) {
	}

	public void setLCDCaptureMode(int mode) {
	}

	public void lcdSetWindow(int x, int y, int width, int height) {
	}

	public void lcdRefresh(int mode, int x, int y, int width, int height) {
	}
}
