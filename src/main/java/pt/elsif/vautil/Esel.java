/*
 * Extends Spinner with two parallel lists filled by parsing one delimited string: the first cell
 * of each line goes to chaves and the second to Textos, and only Textos is shown. The adapter
 * position equals the index in both lists, so actualpos, updated on selection, links the shown
 * text to its entry in chaves. Only the (Context, AttributeSet) constructor installs the selection
 * listener that keeps actualpos current and fires OnSelClickListener.
 */
package pt.elsif.vautil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

public class Esel extends Spinner {

    /**
     * Refers to this spinner; set in the two-argument constructor and again in SetLista0 when the
     * list is not blank.
     */
    Spinner sp;
    String m_lista="";
    ArrayList<String> chaves = new ArrayList<String>();
    ArrayList<String> Textos = new ArrayList<String>();
    OnSelClickListener onSelClicou=null;
    int ItemResourceID;
    /**
     * Index into both lists; SetLista0 does not reset it, so it can point past a shorter new list.
     */
    int actualpos;


    // Construtores -----------------------------------------------------------------

    public Esel(Context context,AttributeSet attrs) {
        super(context,attrs);

        sp=this;
        
        // Also fires for selections made by code, such as setSelection in SetChave.
        sp.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
			  actualpos = pos;
			  if (onSelClicou!=null) {
				  onSelClicou.onSelClick();
			  }
             }
             public void onNothingSelected(AdapterView<?> p) {
             }
         });
        
        
   }

    public Esel(Context context) {
        super(context);
    }
    
	public Esel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	
   public interface OnSelClickListener {
  	   public abstract void onSelClick();
   } 
   public void setOnSelClickListener(OnSelClickListener listener) {
       this.onSelClicou = listener;
   }
	
   /**
    * Returns "" when actualpos is out of range, for example before any list is set.
    */
   public String GetChave() {
	   try {
   	     return chaves.get(actualpos);
   	   }catch(Exception e) {
   		 return "";
   	   }
   }
   
   
   public String GetTexto() {
	   try {
   	     return Textos.get(actualpos);
	  } catch(Exception e) { 
		  e.printStackTrace();
		  return "";		  
	  }
   }   

   /**
    * Does nothing when the value is absent; with duplicates, the first match is selected.
    */
   public void SetChave(String cod) {
	   if (chaves.contains(cod)) {
		  int pos = chaves.indexOf(cod);
		  sp.setSelection(pos);
		  actualpos = pos;
	   }      
   }
   
   public String GetLista() {
	   return m_lista;
   }
   
   public void SetLista(String lista,String separadorcolunas,String separadorlinhas) {
	   SetLista0(lista, separadorcolunas, separadorlinhas,R.layout.spinneradapter);
   }

   public void SetLista(String lista,String separadorcolunas,String separadorlinhas,int ItemSpinrResourceId) {
	   SetLista0(lista, separadorcolunas, separadorlinhas,ItemSpinrResourceId);
	   
   }
   
   
   private void SetLista0(String lista,String separadorcolunas,String separadorlinhas,int ItemSpinrResourceId) {
	   m_lista = lista;
	   if (lista.trim().length()!=0) {
	      // String.split takes regular expressions, so separators such as "|" or "." must be
	      // escaped by the caller.
	      String[] linhas=lista.split(separadorlinhas);
   		  sp=this;

		  chaves = new ArrayList<String>();
		  Textos = new ArrayList<String>();
		  // For "1;A#2;B" with ";" and "#", chaves becomes ["1","2"] and Textos ["A","B"]; a line
		  // with no second cell, such as "3", gets text "".
		  for (int i=0;i<linhas.length;i++) {
			  String[] celulas = linhas[i].split(separadorcolunas);
			  String cod="";
			  String texto="";
			  try {
				  cod=celulas[0];
			  } catch(Exception e) {e.printStackTrace();}
			  try {
				  texto=celulas[1];
			  } catch(Exception e) {e.printStackTrace();}
			  chaves.add(cod);
			  Textos.add(texto);
		  }
	   } else {
		  Textos = new ArrayList<String>();
		  chaves = new ArrayList<String>(); 
	   }
	   // A resource id of 0 falls back to the platform's one-line dropdown item layout.
	   if (ItemSpinrResourceId==0) { 
		   ArrayAdapter<String> spadapt = new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, Textos);
		   sp.setAdapter(spadapt);
	   } else {
		   ArrayAdapter<String> spadapt = new ArrayAdapter<String>(getContext(), ItemSpinrResourceId, Textos);
		   sp.setAdapter(spadapt);
		   
	   }

   }
   
}
