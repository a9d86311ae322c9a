/*
 * Polls the reader for one ISO 14443 A card about every 100 ms while resumed and while the reader
 * is open. It stores the card's UID in CLESCAR.mainWindow and shows a one-line description of it
 * in the card list. Volatile flags let the GUI thread pause, resume and quit it.
 */
package ru.ixleria.clescar;

import java.util.concurrent.TimeUnit;

import ru.ixleria.clscrfl.Clscrfl;
import ru.ixleria.clscrfl.Clscrfl.ClscrflException;
import ru.ixleria.clscrfl.Clscrfl.ISO14443ACard;

public class TaskAutosearch implements Runnable {

	public TaskAutosearch(Clscrfl clscrfl) {
		this.clscrfl = clscrfl;
	}
	
	/**
	 * Starts paused, so the loop idles until resume() succeeds.
	 */
	protected volatile boolean isPaused = true;
	protected volatile boolean isExiting = false;
	private Clscrfl clscrfl = null;
	
	public void pause()
	{
		isPaused = true;
	}
	
	public void resume()
	{
		// Powers up the radio before unpausing; if the reader is closed or power-up fails, the
		// task stays paused.
		if(!clscrfl.isOpened())
		{
			return;
		}		
		try {
			clscrfl.radioChipPowerUp();
			isPaused = false;
		} catch (ClscrflException e) {
			if(clscrfl.isVerboseOutput())
			{
				System.out.println(e.getFullMessage());
			}
		}
	}
	
	public void quit()
	{		
		isExiting = true;
	}
	
	@Override
	public void run() {	
		
		while(!isExiting)
		{						
			while(!isExiting && (isPaused || !clscrfl.isOpened()))
			{
				try {
					TimeUnit.MILLISECONDS.sleep(100);
				} catch (InterruptedException e) {					
					e.printStackTrace();
				}
			}			
			if(isExiting)
			{
				return;
			}
					
			if(clscrfl.isOpened())
				runWorkCycle();
			
			try {
				TimeUnit.MILLISECONDS.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void runWorkCycle()
	{
		try {			
			clscrfl.resetRadioField(10);												
			try {
				TimeUnit.MILLISECONDS.sleep(10);
			} catch (InterruptedException e) {					
				e.printStackTrace();
			}
			
			ISO14443ACard card = clscrfl.activateIdleA();
						
			// Each cycle replaces the list with the single card found, and a failed activation
			// just clears the list.
			CLESCAR.mainWindow.lastUID = card.UID;
			
			String cardDescription = "UID: " + Clscrfl.bytesToHex(card.UID)
					+ "   ATQ: " + Clscrfl.bytesToHex(card.ATQ) + 
					"   SAK: " + Integer.toHexString(card.SAK & 0xFF);
			
			CLESCAR.mainWindow.clearCardList();
			CLESCAR.mainWindow.addCardToList(cardDescription);
			
		} catch (ClscrflException e) {
			CLESCAR.mainWindow.clearCardList();						
			if(clscrfl.isVerboseOutput())
			{
				System.out.println(e.getFullMessage());
			}
		}
	}

}
