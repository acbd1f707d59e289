/*
 * Mutable holder for one event record: drive and unique ids, an event string, its generation time
 * kept as text and a list of tags. The accessors read and replace these fields, and toString
 * prints all five.
 */
package com.bosch.wdw.impl.me.data;

import java.util.ArrayList;
import java.util.List;

public class Data {

  private String driveId;
  private String uniqueId; 
  private String event;
  private String timeGenerated;
  
  /**
   * Starts as an empty list, so getTags returns the live list, never null, until setTags swaps it.
   */
  private List<String> tags = new ArrayList<String>();
  
  
  
	public String getDriveId() {
		return driveId;
	}
	public void setDriveId(String driveId) {
		this.driveId = driveId;
	}
	public String getUniqueId() {
		return uniqueId;
	}
	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}
	
	public String getEvent() {
		return event;
	}
	public void setEvent(String event) {
		this.event = event;
	}
	public String getTimeGenerated() {
		return timeGenerated;
	}
	public void setTimeGenerated(String timeGenerated) {
		this.timeGenerated = timeGenerated;
	}
	public List<String> getTags() {
		return tags;
	}
	public void setTags(List<String> tags) {
		this.tags = tags;
	}
	
	@Override
	public String toString() {
		return "Data{driveId='" + driveId + "', uniqueId='" + uniqueId
				+ "', event='" + event + "', timeGenerated='" + timeGenerated
				+ "', tags=" + tags + "}";
	}
	
  
}
