/*
 * A browser-hosted JApplet that drives a SigPlus signature tablet through one or more signers and
 * uploads each captured signature to the server the page came from. init reads the page location
 * and signer count through JSObject, loads the serial driver, checks that a tablet answers, then
 * starts a polling thread and lays out the control panel and pad. The polling thread (tablet
 * OK/Cancel hotspots) and the AWT buttons share sigObj, sigid and imageForCurrentSigner. OK leads
 * to saveAndUploadFiles, and then to showSigner for the next signer or to shutting capture off.
 * The upload reads its ids from page fields and posts a multipart form.
 */
package com.ralvezo;

import com.topaz.sigplus.SigPlus;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.Beans;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.comm.CommDriver;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JApplet;

import netscape.javascript.JSObject;

/**
 * Runnable is implemented so that run can serve as the tablet polling loop started in init and
 * interrupted in destroy.
 */
public class SigPlusApplet extends JApplet implements Runnable {
	private static final long serialVersionUID = 1008813135L;
	SigPlus sigObj;
	/**
	 * Handle to the page window; it stays null if JSObject.getWindow fails, and showSigner and
	 * saveAndUploadFiles check for that.
	 */
	JSObject jso;
    Thread eventThread;
    Image imageForCurrentSigner;
    /**
     * Directory URL of the page, ending in "/", that the upload path is appended to.
     */
    String baseURL = "";
    String appid   = "";
    String tasid   = "";
    String stpid   = "";
    /**
     * Holds the page field value as text; after each OK it is parsed as a zero-based signer index
     * and compared with signers.
     */
    String sigid   = "";
    /**
     * Count of signers read from the page variable iSigners; it stays 0 if that read fails.
     */
    int signers;
    String CrLf = "\r\n";

    public void init() {
		// base URL is built from the page location
		try {
			jso = JSObject.getWindow(this);
        	
        	String location = jso.getMember("location").toString();
			String[] sLocation = location.split("/");
			baseURL = sLocation[0] + "//" + sLocation[2] + "/" + sLocation[3] + "/" + sLocation[4] + "/" + sLocation[5] + "/";

			signers = ((Integer)jso.eval("iSigners")).intValue();
        } catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
		
		GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        Panel controlPanel = new Panel();

        this.setLayout(gbl);

		/* add control panel: */
		this.add(controlPanel, gbc);
		
		// The javax.comm driver is loaded and initialized before SigPlus is created; any Throwable
		// here is ignored and setup goes on.
		try {
			CommDriver driver = (CommDriver)Class.forName(
	                                  "com.sun.comm.Win32Driver").newInstance();
			driver.initialize();
		} catch (Throwable th) {
		}
			
		try {
			sigObj = (SigPlus)Beans.instantiate(SigPlus.class.getClassLoader(), "com.topaz.sigplus.SigPlus");
			// The pad is addressed through the "HID1" port name before the connection test in
			// sigplusIsConnected uses it.
			sigObj.setTabletComPort("HID1");
			
			// Without a responding tablet, neither the polling thread nor the controls nor the pad
			// are added, so the applet shows an empty panel.
			if (sigplusIsConnected()) {
				eventThread = new Thread(this);
				eventThread.start();
		
				initializeControlPanel(controlPanel);
		    	
		    	//add SigPlus Pro to applet:
			    setConstraints(sigObj, gbl, gbc, 0, 1, GridBagConstraints.REMAINDER, 1, 1, 1, GridBagConstraints.CENTER,
			    			   GridBagConstraints.BOTH, 5, 0, 5, 0);
			    this.add(sigObj, gbc);
		
				// Order matters: prepareSigplus sets the model and resets the tablet,
				// initializeSigplus then maps coordinates, and showSigner finally draws the prompt
				// and hotspots.
				prepareSigplus();
				initializeSigplus();
			    showSigner();
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}

    /**
     * Polls the tablet every 300 ms, and only interrupting the thread ends the loop. A tap on
     * hotspot 0 acts like the OK button, and a tap on hotspot 1 clears the pad and redraws the
     * current signer's prompt.
     */
    public void run() {
		try {
			for (;;) {
				Thread.sleep(300);
				if (sigObj.keyPadQueryHotSpot(0) > 0) {
					refreshOkInTablet();
					//clear signature window:
					sigObj.keyPadClearSigWindow(1);
					sigObj.lcdWriteImage(0,2,0,0,240,64, new ImageIcon(getClass().getResource("/imgThankYou.png")).getImage());
					saveAndUploadFiles();
					try {
						// Moves on while another signer remains. For example, with signers = 2,
						// sigid "0" gives 1 < 2 and shows the next signer, while sigid "1" gives 2
						// < 2, which is false, so capture is switched off.
						if (Integer.parseInt(sigid)+1 < signers) {
							showSigner();
						} else {
							sigObj.clearTablet();
							sigObj.setLCDCaptureMode(0);	
						}
					} catch (NumberFormatException ex) {
						System.out.println(ex.getMessage());
					}
				} else if (sigObj.keyPadQueryHotSpot(1) > 0) {
					refreshCancelInTablet();
					//clear signature window:
					sigObj.keyPadClearSigWindow(1);
					// Setting the state to 0 and then 1 restarts capture, and the saved prompt
					// image is written back because clearing also wipes the LCD.
					sigObj.clearTablet();
					sigObj.setTabletState(0);
					sigObj.setTabletState(1);
					sigObj.lcdWriteImage(0,2,0,0,240,64,imageForCurrentSigner);
					sigObj.setLCDCaptureMode(2);
				}
				sigObj.repaint();
				System.gc();
			}
		} catch (InterruptedException ex) {}
    }

    /**
     * Returns the LCD to capture mode 1 and turns the tablet off, then interrupts the poller so
     * that the sleep in run throws and the loop ends.
     */
    public void destroy() {
		sigObj.setLCDCaptureMode(1);
		sigObj.setTabletState(0);
		if (eventThread != null) {
			eventThread.interrupt();
		}
    }

    /**
     * Adds OK, Clear and Restart buttons and a version label. The buttons repeat on the AWT thread
     * the same tablet actions that run performs for hotspot taps.
     */
    private void initializeControlPanel(Panel controlPanel)
    {
		Button okButton = new Button("OK");
		controlPanel.add(okButton);
		
		Button clearButton = new Button("Clear");
		controlPanel.add(clearButton);
		
		
		Button restartButton = new Button("Restart");
		controlPanel.add(restartButton);
		
		Label versionLabel = new Label("v. 1.0.1l");
		controlPanel.add(versionLabel);
		
		// event listeners for control panel buttons:
		
		okButton.addActionListener(new ActionListener() {
			// Same path as hotspot 0 in run, except that a non-numeric sigid is not caught here.
			public void actionPerformed(ActionEvent evt) {
				sigObj.lcdWriteImage(0,2,0,0,240,64, new ImageIcon(getClass().getResource("/imgThankYou.png")).getImage());
				saveAndUploadFiles();
				if (Integer.parseInt(sigid)+1 < signers) {
					showSigner();
				} else {
					sigObj.clearTablet();
					sigObj.setLCDCaptureMode(0);	
				}
		    }
		});

		clearButton.addActionListener(new ActionListener() {
			// Erases the ink and redraws the current signer's prompt without moving to another
			// signer.
			public void actionPerformed(ActionEvent evt) {
				sigObj.clearTablet();
				sigObj.lcdWriteImage(0,2,0,0,240,64,imageForCurrentSigner);
		    }
		});
				
		restartButton.addActionListener(new ActionListener() {
			// Goes through capture mode 1, a clear and a tablet restart before mode 2, then
			// rebuilds the prompt and hotspots from the page.
			public void actionPerformed(ActionEvent evt) {
				sigObj.setLCDCaptureMode(1);
				sigObj.clearTablet();
				sigObj.setTabletState(0);
				sigObj.setTabletState(1);
				sigObj.setLCDCaptureMode(2);
				showSigner();
		    }
		});
    }
    
    /* set component constraints in GridBagLayout */
    private void setConstraints(Component comp, GridBagLayout gbl,
                                GridBagConstraints gc,
                                int gridx, int gridy, int gridwidth, int gridheight,
                                int weightx, int weighty,
                                int anchor, int fill,
                                int top, int left, int bottom, int right) {
	    // Fills the shared constraints object and registers a copy for comp, so the same gc can be
	    // reused for the next component.
	    gc.gridx = gridx;
	    gc.gridy = gridy;
	    gc.gridwidth = gridwidth;
	    gc.gridheight = gridheight;
	    gc.weightx = weightx;
	    gc.weighty = weighty;
	    gc.anchor = anchor;
	    gc.fill = fill;
	    gc.insets = new Insets(top, left, bottom, right);
	    gbl.setConstraints(comp, gc);
	}

	// test connectivity with the tablet
	private boolean sigplusIsConnected() {
		// Turns the com test on, asks the tablet to go active and reads the state back; a value of
		// 1 counts as connected. The tablet is turned off again before returning, so the caller
		// must re-enable it.
		boolean connected = false;
		
		sigObj.setTabletComTest(true);
		sigObj.setTabletState(1);
		connected = (sigObj.getTabletState() == 1);
		sigObj.setTabletState(0);

		sigObj.setTabletComTest(false);
		return connected;
	}

	/**
	 * Sets the tablet model and resets the tablet, then selects LCD capture mode 1 and clears it;
	 * init calls this before initializeSigplus.
	 */
	private void prepareSigplus() {
		sigObj.setTabletModel("SignatureGem1X5");
		sigObj.setTabletState(0);
		sigObj.setTabletState(1);
		
		sigObj.setLCDCaptureMode(1);
		sigObj.clearTablet();
	}

	/**
	 * Maps the LCD to tablet coordinates and sets the capture area, its logical size and the
	 * exported image size and pen width. The values are fixed for the model chosen in
	 * prepareSigplus.
	 */
	private void initializeSigplus() {
	    // define app-specific coordinates:
	    sigObj.setLCDTabletMap(
	    	0,
			240,
			64,
			2,
			0,
			2600,
			750,
			0, 
			0, 
			0);  
	    
	    sigObj.setTabletXStart(500);
	    sigObj.setTabletXStop(1950);
	    sigObj.setTabletYStart(550);
	    sigObj.setTabletYStop(950);
	    sigObj.setTabletLogicalXSize(2600);
	    sigObj.setTabletLogicalYSize(400);
	    sigObj.setImageXSize(500);
	    sigObj.setImageYSize(175);
	    sigObj.setImagePenWidth( 4.0f );		
	}
	
	/**
	 * Reads the current signer's name from the page element spanActualSigner and restarts the
	 * tablet. Only a non-blank name enables capture mode 2, the signature window, the OK/Cancel
	 * hotspots and the prompt image. A blank or missing name leaves the tablet cleared and idle.
	 */
	public void showSigner()
	{
		String signer = "";
		if (jso != null) 
		{
			JSObject oSigner = (JSObject)jso.eval("document.getElementById('spanActualSigner')");
			if (oSigner != null) {
				signer = oSigner.getMember("innerHTML").toString();
			}
		}

		sigObj.clearTablet();
		sigObj.setTabletState(0);
		sigObj.setTabletState(1);

		if (!signer.trim().equals(""))
		{
			sigObj.setLCDCaptureMode(2);
			sigObj.setTabletState(1);
			sigObj.keyPadSetSigWindow(1,0,11,198,54); //x,y,width,height
			sigObj.lcdSetWindow(0,11,198,54);
			
			addOkCancelHotspots();
			// The image is kept in a field so that Clear, Cancel and the hotspot handler can
			// redraw it later.
			imageForCurrentSigner = createImageForCurrentSigner(signer);
			sigObj.lcdWriteImage(0,2,0,0,240,64,imageForCurrentSigner);        		
			sigObj.setLCDCaptureMode(2);
		}
	}
	
	/**
	 * Copies imgSign.png into a grayscale image of the same size and writes the signer's name in
	 * 10 pt bold Courier at x = 2 and baseline y = 9. A name wider than the image is clipped.
	 * ImageIcon waits for the resource to load, so the width and height are known here.
	 */
	private Image createImageForCurrentSigner(String signer)
	{
		Image img = new ImageIcon(this.getClass().getResource("/imgSign.png")).getImage();
		int width = img.getWidth(null);
		int height = img.getHeight(null);
		
		// draw the signer name over the base image:
		BufferedImage imgForCurrentSigner = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		Graphics g = imgForCurrentSigner.createGraphics();
		g.drawImage(img, 0, 0, width, height, null);

		g.setColor(Color.BLACK);
		g.setFont(new Font("Courier", Font.BOLD, 10));
		g.drawChars(signer.toCharArray(), 0, signer.length(), 2, 10 -1);
		g.dispose();
		
		return Toolkit.getDefaultToolkit().createImage(imgForCurrentSigner.getSource());
	}
	
	/**
	 * Hotspot indices 0 and 1 must match the keyPadQueryHotSpot(0) and (1) checks in run; the list
	 * is cleared first so that repeated showSigner calls do not stack duplicates.
	 */
	private void addOkCancelHotspots()
	{
		sigObj.keyPadClearHotSpotList();
		
		//hotspot #1: OK
		sigObj.keyPadAddHotSpot(0,0,2600,150,90,50);
		
		//hotspot #2: Cancel
		sigObj.keyPadAddHotSpot(1,0,2600,290,90,50);
	}

	/**
	 * Redraws only a small LCD region to refresh the OK area after a tap; the Cancel version
	 * differs only in its vertical offset.
	 */
	private void refreshOkInTablet() {
		sigObj.lcdRefresh(1,200,26,35,14);
	}
	
	private void refreshCancelInTablet() {
		sigObj.lcdRefresh(1,200,45,35,14);		
	}
	
	/**
	 * Reads the ids from the page and goes on only if all of them and baseURL are non-empty and
	 * sigid is a bare file name. It then writes the .sig and .jpg files into the temp directory
	 * and posts them with the ids as one multipart request. checkSignatures on the page runs even
	 * when the upload fails.
	 */
	private void saveAndUploadFiles()
	{
		getJSVariables();
		if (!"".equals(baseURL) && !"".equals(appid) && !"".equals(tasid) && !"".equals(stpid) && !"".equals(sigid)
				&& isPlainFileName(sigid)) {
			sigObj.exportSigFile(new File(System.getProperty("java.io.tmpdir"), sigid + ".sig").getPath());
			exportToImage(sigObj.sigImage(), new File(System.getProperty("java.io.tmpdir"), sigid + ".jpg").getPath());

			// upload as multipart/form-data
			URLConnection urlConn = null;
			OutputStream dos = null;
			// The boundary is a run of dashes plus the current time in hex, for example 1000 ms
			// giving "3e8".
			String boundary = "---------------------------" + Long.toHexString(System.currentTimeMillis());
	        
			try {
				URL url = new URL(baseURL + "sigplus/services/uploadSigplus");

				urlConn = url.openConnection();
				urlConn.setDoOutput(true);

				//////////////////////////////////
				//// PRIMEIRO ENVIA A ASSINATURA
				//////////////////////////////////

				// LE O ARQUIVO DA ASSINATURA
				InputStream is = new FileInputStream(new File(System.getProperty("java.io.tmpdir"), sigid + ".sig"));
				// Each file is read back whole into memory so that its byte count can go into
				// Content-Length before streaming.
				byte[] sigFileBuff = new byte[ is.available() ];
				is.read(sigFileBuff);
				is.close();
				
				// PREPARA O PRIMEIRO HEADER DA REQUEST      			
				String header1 = "";
				header1 += "--" + boundary + CrLf;
				header1 += "Content-Disposition: form-data; name=\"" + "sigfile" + "\"; filename=\"" + sigid + ".sig" + "\"" + CrLf;
				header1 += "Content-Type: application/x-sigplus-signature" + CrLf;
				header1 += CrLf;
				
				// SEPARA DA PROXIMA PARTE
				String footer1 = "";
				footer1 += CrLf;
				
				//////////////////////////////////
				//// DEPOIS ENVIA A IMAGEM
				//////////////////////////////////

				is = new FileInputStream(new File(System.getProperty("java.io.tmpdir"), sigid + ".jpg"));
				byte[] jpgFileBuff = new byte[ is.available() ];
				is.read(jpgFileBuff);
				is.close();

				// PREPARA O SEGUNDO HEADER DA REQUEST 
				String header2 = "";
				header2 += "--" + boundary + CrLf;
				header2 += "Content-Disposition: form-data; name=\"" + "jpgfile" + "\"; filename=\"" + sigid + ".jpg" + "\"" + CrLf;
				header2 += "Content-Type: " + "image/jpeg" + CrLf;
				header2 += CrLf;
				
				// SEPARA DA PROXIMA PARTE
				String footer2 = "";
				footer2 += CrLf;

				//////////////////////////////////
				//// APPID
				//////////////////////////////////

				String header3 = "";
				header3 += "--" + boundary + CrLf;
				header3 += "Content-Disposition: form-data; name=\"" + "appid" + "\"" + CrLf;
				header3 += "Content-Type: text/plain" + CrLf;
				header3 += CrLf;
				header3 += appid;

				String footer3 = "";
				footer3 += CrLf;

				//////////////////////////////////
				//// TASID
				//////////////////////////////////

				String header4 = "";
				header4 += "--" + boundary + CrLf;
				header4 += "Content-Disposition: form-data; name=\"" + "tasid" + "\"" + CrLf;
				header4 += "Content-Type: text/plain" + CrLf;
				header4 += CrLf;
				header4 += tasid;

				String footer4 = "";
				footer4 += CrLf;
				
				//////////////////////////////////
				//// STPID
				//////////////////////////////////

				String header5 = "";
				header5 += "--" + boundary + CrLf;
				header5 += "Content-Disposition: form-data; name=\"" + "stpid" + "\"" + CrLf;
				header5 += "Content-Type: text/plain" + CrLf;
				header5 += CrLf;
				header5 += stpid;

				String footer5 = "";
				footer5 += CrLf;

				//////////////////////////////////
				//// SIGID
				//////////////////////////////////

				String header6 = "";
				header6 += "--" + boundary + CrLf;
				header6 += "Content-Disposition: form-data; name=\"" + "sigid" + "\"" + CrLf;
				header6 += "Content-Type: text/plain" + CrLf;
				header6 += CrLf;
				header6 += sigid; 

				String footer6 = "";
				// The last part ends with the closing delimiter, the boundary followed by "--",
				// which ends the multipart body.
				footer6 += CrLf + "--" + boundary + "--" + CrLf;
				
				//////////////////////////////////
				//// DEFINE CONTENT-TYPE DA REQUEST
				//////////////////////////////////
				
				urlConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				// Content-Length adds the string lengths of every header and footer to the raw
				// byte counts of both files.
				urlConn.setRequestProperty("Content-Length",	Integer.toString(
						header1.length() +
						footer1.length() +
						header2.length() +
						footer2.length() +
						header3.length() +
						footer3.length() +
						header4.length() +
						footer4.length() +
						header5.length() +
						footer5.length() +
						header6.length() +
						footer6.length() +
						sigFileBuff.length +
						jpgFileBuff.length));

				//////////////////////////////////
				//// ENVIA O VALOR DOS CAMPOS
				//////////////////////////////////

				dos = urlConn.getOutputStream();
				
				dos.write(header1.getBytes());
				// Writes the buffer in 1024-byte chunks, trimming the last one. For example, 2500
				// bytes go out as 1024, 1024 and 452. An empty file writes 0 bytes once and stops.
				int off = 0, len = 1024;
				do {
					if (off + len > sigFileBuff.length) {
						len = sigFileBuff.length - off;
					}
	                
					dos.write(sigFileBuff, off, len);
					off += len;
				} while (off < sigFileBuff.length);
				dos.write(footer1.getBytes());
				dos.write(header2.getBytes());
				
				off = 0;
				len = 1024;
				do {
					if (off + len > jpgFileBuff.length) {
						len = jpgFileBuff.length - off;
					}
	                
					dos.write(jpgFileBuff, off, len);
					off += len;
				} while (off < jpgFileBuff.length);
	            dos.write(footer2.getBytes());
	            dos.write(header3.getBytes());
	            dos.write(footer3.getBytes());
	            dos.write(header4.getBytes());
	            dos.write(footer4.getBytes());
	            dos.write(header5.getBytes());
	            dos.write(footer5.getBytes());
	            dos.write(header6.getBytes());
	            dos.write(footer6.getBytes());
	            
	            
	            // FINALIZA ENVIO
	            dos.flush();

				// LE RESPOSTA DA REQUEST
				InputStream in = urlConn.getInputStream();
				
				byte[] data = new byte[512];
				int read = 0;
				// The response body is only echoed to the console; its content does not change
				// what happens next.
				while ((read = in.read(data)) > 0) 
					System.out.println(new String(data, 0, read));
				in.close();
			}
			catch(Exception e) 
			{
				e.printStackTrace();
			}finally{ 
				try{dos.close();}catch (Exception x){}
			}
			
			if (jso != null) {
				jso.call("checkSignatures", null);
			}
		}
	}

	/**
	 * Accepts a name only if it has no forward or back slash and File.getName returns it
	 * unchanged, so "a/b" and "a\\b" are rejected.
	 */
	private static boolean isPlainFileName(String name)
	{
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.equals(new File(name).getName());
	}

	/**
	 * Writes the signature image as JPEG; an IOException is printed and not passed on, so the
	 * upload then reads whatever file exists at that path.
	 */
	private void exportToImage(BufferedImage image, String fileName)
	{
		File sigImage = new File(fileName); 
		try 
 		{ 
 			ImageIO.write(image,"jpg", sigImage); 
 		} 
 		catch(IOException e) 
 		{ 
 			System.out.println("Write error for " + sigImage.getPath() + ": " + e.getMessage()); 
 		} 
	}
	
	/**
	 * Reads the value of the form fields appid, tasid, stpid and sigid by element id, storing ""
	 * for any that is missing. It runs at the start of every upload, so each signer's post uses
	 * the page's current values.
	 */
	private void getJSVariables()
	{
		JSObject oAppid = (JSObject)jso.eval("document.getElementById('appid')");
		if (oAppid != null) {
			appid = oAppid.getMember("value").toString();
		} else {
			appid = "";
		}
		
		JSObject oTasid = (JSObject)jso.eval("document.getElementById('tasid')");
		if (oTasid != null) {
			tasid = oTasid.getMember("value").toString();
		} else {
			tasid = "";
		}

		JSObject oStpid = (JSObject)jso.eval("document.getElementById('stpid')");
		if (oStpid != null) {
			stpid = oStpid.getMember("value").toString();
		} else {
			stpid = "";
		}

		JSObject oSigid = (JSObject)jso.eval("document.getElementById('sigid')");
		if (oSigid != null) {
			sigid = oSigid.getMember("value").toString();
		} else {
			sigid = "";
		}
	}
}
