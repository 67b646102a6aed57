/*
 * Mutable holder for one device record made of four strings, any of which may be null. InfoParser
 * fills it through the Set methods while parsing, and InfoActivity reads it back through the
 * getters.
 */
package com.dralavik;

public class Info{
	String esn;
	String esn_date;
	String msn;
	String model;

	public Info(String esn, String esn_date, String msn, String model){
		this.esn=esn;
		this.esn_date=esn_date;
		this.msn=msn;
		this.model=model;
	}
	
    public String getESN(){
		return this.esn;
	}
	public void SetESN(String esn){
		this.esn=esn;
	}
	public String getESN_DATE(){
		return this.esn_date;
	}
	public void SetESN_DATE(String esn_date){
		this.esn_date=esn_date;
	}
	public String getMSN(){
		return this.msn;
	}
    public void SetMSN(String msn){
		this.msn=msn;
	}
	public String getMODEL(){
		return this.model;
	}
	public void SetMODEL(String model){
		this.model=model;
	}
}
