/*
 * Handles GPS satellite-status events by reading the current satellite list from
 * PapagoJNI.locationManager and reporting each satellite through PapagoJNI.updateGpsSatellite,
 * with a start call before the list and an end call after it. On the device whose Build.MODEL
 * matches the compared string, satellites are forwarded only while m_bEnableReadSatellite is set.
 * On other devices it also counts satellites used in the fix and derives PapagoJNI.loc_status (1
 * or 2) from that count and a timer. It then passes the status to UpdateGPSStatus. All state lives
 * in static PapagoJNI fields shared with the rest of the program, and other event codes are
 * ignored.
 */
package com.pelnevan;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.os.Build;
import android.os.SystemClock;

import java.util.Iterator;

class GPSStatusListener implements GpsStatus.Listener
{
	private GpsStatus gpsStatus;
	
	@Override
    public void onGpsStatusChanged(int event)
    {
		switch(event)
	     {
	         case GpsStatus.GPS_EVENT_SATELLITE_STATUS:    	         
	        	 // An exact, case-sensitive match; this branch does none of the counting or status
	        	 // work below.
	        	 if ((Build.MODEL).compareTo("msm7225_adq") == 0)
	        	 {
	        		 if (PapagoJNI.m_bEnableReadSatellite == true)
	        		 {
	        			 PapagoJNI.updateGpsSatellite(0, 0, 0, 0, 0, 0); //Start
	        			 
	        			 gpsStatus = PapagoJNI.locationManager.getGpsStatus(null);
					         Iterable<GpsSatellite> iSatellites = gpsStatus.getSatellites();
					         Iterator<GpsSatellite> it = iSatellites.iterator();
					         while(it.hasNext())
					         {
					         	GpsSatellite oSat = it.next();
					         	if (oSat.usedInFix())
					         	{
					         		PapagoJNI.updateGpsSatellite(1, 1, oSat.getPrn(), (int) oSat.getElevation(), 
									         (int) oSat.getAzimuth(), (int) oSat.getSnr());
					         	}										        					         	
					         	else
					         	{
					         		PapagoJNI.updateGpsSatellite(1, 0, oSat.getPrn(), (int) oSat.getElevation(), 
									         (int) oSat.getAzimuth(), (int) oSat.getSnr());
					         	}		
					         }		
					         PapagoJNI.updateGpsSatellite(2, 0, 0, 0, 0, 0); //End
	        		 }	        		 
	        	 }
	        	 else
	        	 {
	        		 // Wrapping before the increment keeps the counter in 1..10000: at 10000 it
	        		 // resets to 0 and the next line makes it 1.
	        		 if (PapagoJNI.gps_event_satellite_status_update_count >= 10000)
	        			 PapagoJNI.gps_event_satellite_status_update_count = 0;
	        		 
	        		 PapagoJNI.gps_event_satellite_status_update_count++;
	        	      
	        		 // Reset on each event, so it counts only satellites with usedInFix() true in
	        		 // this pass.
	        		 PapagoJNI.al_gps_snr_num = 0;
	        		 
	        		 PapagoJNI.updateGpsSatellite(0, 0, 0, 0, 0, 0); //Start
			         gpsStatus = PapagoJNI.locationManager.getGpsStatus(null);
			         Iterable<GpsSatellite> iSatellites = gpsStatus.getSatellites();
			         Iterator<GpsSatellite> it = iSatellites.iterator();
			         while(it.hasNext())
			         {
			        	 // Stamped once per listed satellite, so an empty list leaves GPS_TIMER
			        	 // unchanged.
			        	 PapagoJNI.GPS_TIMER=SystemClock.elapsedRealtime();
			        	 GpsSatellite oSat = it.next();
			        	 
			        	  if (!oSat.usedInFix())
				          {
				        	  PapagoJNI.updateGpsSatellite(1, 0, oSat.getPrn(), (int) oSat.getElevation(), 
						         (int) oSat.getAzimuth(), (int) oSat.getSnr());
				          }					         
				         else
				         {
					         PapagoJNI.updateGpsSatellite(1, 1, oSat.getPrn(), (int) oSat.getElevation(), 
									         (int) oSat.getAzimuth(), (int) oSat.getSnr());
					         PapagoJNI.al_gps_snr_num++;
					         
					         // When satellite reading is off, listing stops as soon as enough fix
					         // satellites are counted; the count then equals al_gps_simulate_max
					         // and the else branch below sets status 2.
					         if (PapagoJNI.m_bEnableReadSatellite == false)
					         {
					        	 if (PapagoJNI.al_gps_snr_num >= PapagoJNI.al_gps_simulate_max)
					        		 break;
					         }					          
				         }												        					         
			         }					         	
			         
			         // With too few fix satellites, the first such event starts a timer, and
			         // status becomes 1 only after the elapsed time (scaled by al_nano2milli)
			         // exceeds al_gps_simulate_Endtime. E.g. with a max of 4 and 3 satellites in
			         // fix, loc_status stays as it was until the timer runs out.
			         if (PapagoJNI.al_gps_snr_num < PapagoJNI.al_gps_simulate_max)
			         {
			        	 if (PapagoJNI.al_gps_simulate_Lasttime == 0)		        		 
			        		 PapagoJNI.al_gps_simulate_Lasttime = System.nanoTime() / PapagoJNI.al_nano2milli;	        		    			         
			        	 
			        	 if (System.nanoTime() / PapagoJNI.al_nano2milli - PapagoJNI.al_gps_simulate_Lasttime > PapagoJNI.al_gps_simulate_Endtime)
			        	 {
			        	 	 if(PapagoJNI.loc_status != 1)
			        	 	 {
			        	 	 	 // loc_status_updated is rewritten only when the status changes,
			        	 	 	 // and it is backdated by 10000 of the scaled units.
			        	 	 	 PapagoJNI.loc_status_updated = (System.nanoTime()/PapagoJNI.al_nano2milli)-10000;
			        	 	}
			        		 PapagoJNI.loc_status = 1;
			        	 }			        	 	
			         	}	
			         else
			         {
				        	 // With enough fix satellites the timer is cleared, so a later
				        	 // shortfall must wait the full end time again.
				        	 PapagoJNI.al_gps_simulate_Lasttime = 0;
				        	 if(PapagoJNI.loc_status != 2)
				        	 {
				        		 PapagoJNI.loc_status_updated = (System.nanoTime()/PapagoJNI.al_nano2milli)-10000;
				        	 }
				        	 PapagoJNI.loc_status = 2;
			         }	
			         
	        	 PapagoJNI.updateGpsSatellite(2, 0, 0, 0, 0, 0); //End
	        	 long al_curr_cycle_time = System.nanoTime() / PapagoJNI.al_nano2milli;
	        	 // Period between consecutive handled events, in the same scaled time.
	        	 PapagoJNI.al_gps_test_Lasttime_period = al_curr_cycle_time - PapagoJNI.al_gps_test_Lasttime;
	        	 PapagoJNI.al_gps_test_Lasttime = al_curr_cycle_time;
	        	 PapagoJNI.UpdateGPSStatus(PapagoJNI.loc_status);
	        	  }		    		
	             break;            
	        
	         default:
	            break;
	     }
    }
}
