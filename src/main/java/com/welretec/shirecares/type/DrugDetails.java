/*
 * Holds the map from lowercased drug name to chemical name that the parsers build and pass to
 * addDrug.
 */
package com.welretec.shirecares.type;

import java.util.HashMap;

public class DrugDetails
{
	private HashMap<String, String> drug_chemical_name;

	public HashMap<String, String> getDrugChemicalName()
	{
		return drug_chemical_name;
	}

	public void setDrugChemicalName(HashMap<String, String> drug_chemical_name)
	{
		this.drug_chemical_name = drug_chemical_name;
	}	
}
