/*
 * Provides a search button for products. Each tap opens a dialog where the user types part of a
 * description; matching Produtos rows fill a list, and tapping a row hands that row's Codigo to
 * the registered onClicouListener and closes the dialog. Init runs once per instance and sets the
 * icon and the tap handler. The tap handler builds a fresh Dialog, list and text field each time
 * and stores them in the fields that Pesquisa reads. Pesquisa runs from the search button or the
 * keyboard action, so it only runs after a tap has set m_txtPesq and m_listview.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class cPesqDescricao extends ImageButton {
    /**
     * Receives the chosen Codigo. It stays null until setOnClicouListener is called; while null, a
     * row tap only closes the dialog.
     */
    private onClicouListener onClicou=null;
    /**
     * Set once in Init from the hosting Activity; it picks both the icon size and the dialog
     * proportions.
     */
    boolean m_bigscr=false;
    /**
     * Lets the anonymous listeners below reach this button's listener field.
     */
    cPesqDescricao thisinstance=this;

    /**
     * These three are replaced on every tap, so each dialog starts with an empty field and a list
     * configured from scratch.
     */
    Dialog m_dlg;
    EditText m_txtPesq;
    ListViewManager m_listview;

    Context m_ctx;

    public cPesqDescricao(Context context) {
        super(context);
        m_ctx=context;
        Init();
    }

    public cPesqDescricao(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_ctx=context;
        Init();
    }

    public cPesqDescricao(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_ctx=context;
        Init();
    }

    public void setOnClicouListener(final cPesqDescricao.onClicouListener listener) {
        this.onClicou=listener;
    }

    private void Init() {
        // The cast needs the view to be created with an Activity as its context; any other Context
        // throws ClassCastException here, inside the constructor.
        m_bigscr=Funcoes.IsBigDisplay((Activity)m_ctx);

        // A failure to set the icon is only printed, so the button still receives taps without an
        // image.
        try {
            if (m_bigscr) this.setImageResource(R.drawable.lupa_48);
            else this.setImageResource(R.drawable.lupa_32);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        thisinstance.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                m_dlg = new Dialog(m_ctx);
                m_dlg.setContentView(R.layout.cpesqdescricao);
                // A dialog may have no title view, hence the null check before styling it.
                TextView tv=((TextView)m_dlg.findViewById(android.R.id.title));
                if(tv!=null) {
                    tv.setGravity(Gravity.CENTER);
                    tv.setTextSize(21);
                    tv.setText("Pesquisa de Produtos por Descrição");
                }

                //ajusta o altura e largura do Dialog
                Activity actividade=(Activity)m_ctx;
                // Sizes come from the Activity's decor view, not the screen. For an area 1000 tall
                // by 600 wide, a big display gets 700 by 540 and a small one 950 by 600.
                Rect rect = new Rect();
                actividade.getWindow().getDecorView().getDrawingRect(rect);
                WindowManager.LayoutParams params=m_dlg.getWindow().getAttributes();
                if (m_bigscr) {
                    params.height=(int)((float)rect.height()*0.7f);
                    params.width=(int)((float)rect.width()*0.9f);
                }
                else {
                    params.height=(int)((float)rect.height()*0.95f);
                    params.width=(int)((float)rect.width()*1.0f);
                }
                m_dlg.getWindow().setAttributes(params);

                ImageButton butFechar=(ImageButton)m_dlg.findViewById(R.id.cpesqdescricao_butFechar);
                final ImageButton butPesquisar=(ImageButton)m_dlg.findViewById(R.id.cpesqdescricao_butPesquisar);
                m_txtPesq=(EditText)m_dlg.findViewById(R.id.cpesqdescricao_txtPesq);

                m_listview=(ListViewManager)m_dlg.findViewById(R.id.cpesqdescricao_lvwtabela);

                // No _Load happens during setup, so the list shows nothing until the first search.
                m_listview._setTextSize(18);
                m_listview._setRowHeight(50);
                m_listview._setCabHeight(50);
                m_listview._setPermanentSelector(false);

                ListViewColumn col;

                col=new ListViewColumn("Codigo","Código",180,0,0,"",0);
                col.paddingLeft=10;
                m_listview._addColumn(col);
                col=new ListViewColumn("Descricao","Descrição",450,0,0,"",0);
                m_listview._addColumn(col);
                col=new ListViewColumn("DescricaoAgeMar","Outra Descrição",450,0,0,"",0);
                m_listview._addColumn(col);

                m_listview._setDbName(MainMod.DB_EmpresaName);
                m_listview._setSorted(true);
                m_listview._setSortkey("Descricao");
                m_listview._setFieldForRecordID("NumRegisto");

                m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                    @Override
                    public void onLoadFinished(int cnt) {

                    }
                });

                m_listview.setOnListClickListener(new ListViewManager.onListClickListener() {
                    @Override
                    public void onListClick(int idx, long recid) {
                        // The listener receives the row's Codigo, not recid. The dialog closes
                        // whether or not a listener is set.
                        String codigo=m_listview._getStringColumnValue(idx,"Codigo");
                        if(thisinstance.onClicou!=null) thisinstance.onClicou.onClicou(codigo);
                        m_dlg.dismiss();
                    }
                });

                butPesquisar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Pesquisa();
                    }
                });

                m_txtPesq.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        Pesquisa();
                        // Returning false leaves the editor action unconsumed, so the keyboard's
                        // default handling still follows the search.
                        return false;
                    }
                });

                butFechar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) { m_dlg.dismiss(); }
                });

                m_dlg.show();
            }
        });
    }

    private void Pesquisa() {
        ArrayList<String> args=new ArrayList<String>();
        String pesq=m_txtPesq.getText().toString();
        int len=pesq.length();
        // Only a leading % is discounted from the length. "%ab" gives 3-1=2 and is refused with an
        // alert; "abc" gives 3 and searches.
        if(pesq.startsWith("%")) len-=1;
        if(len<3) {
            Alert alert=new Alert(m_ctx);
            alert.ShowInfoAlert("Atenção", "Tem que introduzir pelo menos 3 caracteres para pesquisar!", "Ok");
        }
        else {
            // A trailing % is added unless one is already there, so "abc" becomes "abc%" (starts
            // with) and "%abc" becomes "%abc%" (contains). The same value fills both placeholders,
            // so a match in either description column counts.
            if(!pesq.endsWith("%")) {
                args.add(pesq+"%");
                args.add(pesq+"%");
            }
            else {
                args.add(pesq);
                args.add(pesq);
            }
            // Each search replaces the statement and parameters and reloads, discarding the
            // earlier results.
            m_listview._setSQLStatement("Select NumRegisto,Codigo,Descricao, DescricaoAgeMar From Produtos Where (Descricao like ? or DescricaoAgeMar like ?) Order by Descricao");
            m_listview._setSQLWherePars(Funcoes.ArrayList2Array(args));
            m_listview._Load();
        }

    }

    /////////////////////////////////////////////////////////////////////////
    //    EVENTOS
    ////////////////////////////////////////////////////////////////////////

    // Define the Interface for the onClicou (delegate)
    public interface onClicouListener
    {
        /**
         * Called with the Codigo of the tapped row, before the dialog is dismissed.
         */
        public abstract void onClicou(String codigo);
    }



}
