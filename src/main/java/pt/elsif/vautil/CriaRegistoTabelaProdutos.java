/*
 * Shows a dialog that creates a product record in m_TabelaDB with a code, a description, an
 * optional second description and a reference-control mode chosen by radio buttons. Saving cleans
 * the three texts and refuses a blank code, a code starting with 654321, or a blank description.
 * It may then pass the code through Funcoes.Zerar and inserts only when CodigoLivre finds the code
 * unused. onCriouProduto fires after an insert, and onFechouProduto fires when the dialog closes
 * without one; m_criou decides which.
 */
package pt.elsif.vautil;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

public class CriaRegistoTabelaProdutos {

    Context m_ctx;
    String m_TabelaDB;
    String m_TabelaField;
    String m_Titulo;
    int m_maxlen_codigo;
    int m_maxlen_descricao;
    /**
     * When true, the code goes through Funcoes.Zerar with a fixed 15, not m_maxlen_codigo, before
     * the uniqueness check.
     */
    boolean m_zerar;

    EditText m_txtCodigo;
    EditText m_txtDescricao;
    EditText m_txtDescricaoAgeMar;
    RadioButton m_optNormal;
    RadioButton m_optReferencias;
    RadioButton m_optRefDtValidade;
    Dialog m_dialog;
    /**
     * Stays false until an insert succeeds; the dismiss listener reads it to decide whether
     * onFechouProduto runs.
     */
    boolean m_criou = false;

    private onCriouProdutoListener onCriouProduto = null;
    private onFechouProdutoListener onFechouProduto = null;
    CriaRegistoTabelaProdutos thisInstance = this;

    // CONSTRUTOR
    public CriaRegistoTabelaProdutos(Context context, String TabelaDB, String Titulo, int maxlen_codigo, int maxlen_descricao, boolean zerar){

        m_ctx = context;
        m_TabelaDB = TabelaDB;
        m_Titulo = Titulo;
        m_zerar = zerar;
        m_maxlen_codigo = maxlen_codigo;
        m_maxlen_descricao = maxlen_descricao;
        m_dialog = new Dialog(m_ctx);

    }

    public interface onCriouProdutoListener {
        public abstract void onCriouProduto(String codigo, String descricao);
    }
    public void setOnCriouProdutoListener(onCriouProdutoListener l) { onCriouProduto = l; }

    public interface onFechouProdutoListener {
        public abstract void onFechouProduto();
    }
    public void setOnFechouProdutoListener(onFechouProdutoListener l) { onFechouProduto = l; }

    // DEVOLVE TRUE SE O CODIGO AINDA NAO EXISTE
    private boolean CodigoLivre(String codigo) {

        // Checks m_TabelaDB's codigo and CodigoProForneceExterno columns and the barcodes in
        // ProdutosCodigosBarras, the columns ConverteCodigoProduto searches in its first two
        // lookups, so the new code matches none of them. The result starts true, and a null cursor
        // leaves the previous answer unchanged.
        boolean codigoLivre = true;

        DB_Empresa db_empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        db_empresa.open();

        String sSQL = "";
        String aArgs[] = null;
        Cursor cursor = null;

        // BUSCA CODIGO INTERNO
        sSQL = "Select numregisto from "+m_TabelaDB+" where codigo=? ";
        aArgs = new String[] {codigo};
        cursor = db_empresa.Database().rawQuery(sSQL, aArgs);
        if(cursor!=null){
            // The first query sets the flag outright; the next two can only turn it false.
            codigoLivre = (cursor.moveToFirst() == false);
            cursor.close();
        }

        // BUSCA CODIGO EXTERNO
        sSQL = "Select numregisto from "+m_TabelaDB+" where CodigoProForneceExterno=? ";
        aArgs = new String[] {codigo};
        cursor = db_empresa.Database().rawQuery(sSQL, aArgs);
        if(cursor!=null){
            // This only ever sets false, so a miss here cannot undo a match on the internal code.
            if (cursor.moveToFirst()) codigoLivre = false;
            cursor.close();
        }

        // SE CONTINUA A TER 'TRUE' ENTAO VERIFICA SE EXISTE NOS CODIGOS DE BARRAS ADICIONAIS
        if (codigoLivre) {

            // Skipped once either code column has matched, since the answer is already false.
            sSQL = "Select ProdutoBase from ProdutosCodigosBarras Where CodigoBarras=?";
            aArgs = new String[] {codigo};
            cursor = db_empresa.Database().rawQuery(sSQL, aArgs);
            if(cursor!=null){
                // Example: a code present only in ProdutosCodigosBarras gives true, still true,
                // then false here, so it is refused.
                codigoLivre = (cursor.moveToFirst() == false);
                cursor.close();
            }

        }

        db_empresa.close();
        return codigoLivre;

    }

    public void ShowCria() {

        m_dialog.setContentView(R.layout.criaregistotabelaprodutos);

        m_txtCodigo = (EditText) m_dialog.findViewById(R.id.criaregistotabelaprodutos_txtCodigo);
        m_txtCodigo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(m_maxlen_codigo)});
        m_txtDescricao = (EditText) m_dialog.findViewById(R.id.criaregistotabelaprodutos_txtDescricao);
        m_txtDescricao.setFilters(new InputFilter[]{new InputFilter.LengthFilter(m_maxlen_descricao)});
        m_txtDescricaoAgeMar = (EditText) m_dialog.findViewById(R.id.criaregistotabelaprodutos_txtDescricaoAgeMar);
        m_txtDescricaoAgeMar.setFilters(new InputFilter[]{new InputFilter.LengthFilter(m_maxlen_descricao)});
        m_optNormal = (RadioButton) m_dialog.findViewById(R.id.criaregistotabelaprodutos_Normal);
        m_optReferencias = (RadioButton) m_dialog.findViewById(R.id.criaregistotabelaprodutos_Referencias);
        m_optRefDtValidade = (RadioButton) m_dialog.findViewById(R.id.criaregistotabelaprodutos_RefDtValidade);
        Button butGravar = (Button) m_dialog.findViewById(R.id.criaregistotabelaprodutos_butGravar);
        Button butCancelar = (Button) m_dialog.findViewById(R.id.criaregistotabelaprodutos_butCancelar);

        // BUTGRAVAR CLICK
        butGravar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // All three texts are cleaned the same way; unlike the shared-table dialog, the
                // descriptions are cleaned too.
                String xCodigo = Funcoes.ReplacePelicula(Funcoes.LimpaStringsChrEsp(m_txtCodigo.getText().toString().trim()));
                String xDescricao = Funcoes.ReplacePelicula(Funcoes.LimpaStringsChrEsp(m_txtDescricao.getText().toString().trim()));
                String xDescricaoAgeMar = Funcoes.ReplacePelicula(Funcoes.LimpaStringsChrEsp(m_txtDescricaoAgeMar.getText().toString().trim()));

                //  CODIGO NAO PODE ESTAR EM BRANCO
                if (xCodigo.trim().length()==0) {
                    Alert alerta = new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    alerta.ShowInfoAlert("Aten\u00e7\u00e3o", "Tem que preencher o c\u00f3digo!", "OK").show();
                    m_txtCodigo.requestFocus();
                    return;
                }

                //  CODIGO NAO PODE COMECAR POR 654321
                if (xCodigo.trim().startsWith("654321")) {
                    Alert alerta = new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    alerta.ShowInfoAlert("Aten\u00e7\u00e3o", "O c\u00f3digo n\u00e3o pode come\u00e7ar por 654321!", "OK").show();
                    m_txtCodigo.setText("");
                    m_txtCodigo.requestFocus();
                    return;
                }

                //  DESCRICAO NAO PODE ESTAR EM BRANCO
                if (xDescricao.trim().length()==0) {
                    Alert alerta = new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    alerta.ShowInfoAlert("Aten\u00e7\u00e3o", "Tem que preencher a descri\u00e7\u00e3o!", "OK").show();
                    m_txtDescricao.requestFocus();
                    return;
                }

                // ZERA ?
                if (m_zerar==true) {
                    // Zeroing happens after the prefix check, so the 654321 test sees the typed
                    // code, not the zeroed one.
                    xCodigo = Funcoes.Zerar(xCodigo, 15);
                }

                DB_Empresa db_empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                db_empresa.open();

                // VERIFICA SE NAO EXISTE
                if (CodigoLivre(xCodigo)) {

                    ContentValues data = new ContentValues();
                    data.put("Codigo", xCodigo);
                    data.put("Descricao", xDescricao);
                    data.put("DescricaoAgeMar", xDescricaoAgeMar);


                    // Referencias gives ControloRef 1 and ControloRef_DtValidade 0, RefDtValidade
                    // gives 1 and 1, and Normal or no choice gives 0 and 0.
                    if (m_optReferencias.isChecked()) {
                        data.put("ControloRef", 1); // REFERENCIAS
                        data.put("ControloRef_DtValidade", 0); // DATA VALIDADE
                    } else if (m_optRefDtValidade.isChecked()) {
                        data.put("ControloRef", 1); // REFERENCIAS
                        data.put("ControloRef_DtValidade", 1); // DATA VALIDADE
                    } else {
                        data.put("ControloRef", 0); // REFERENCIAS
                        data.put("ControloRef_DtValidade", 0); // DATA VALIDADE
                    }

                    db_empresa.Insert(m_TabelaDB, data);

                    // Reports the stored code and the first description; the second description is
                    // not passed on.
                    if (thisInstance.onCriouProduto!=null) thisInstance.onCriouProduto.onCriouProduto(xCodigo, xDescricao);

                    // This is set before dismiss so that the dismiss listener skips
                    // onFechouProduto after a save.
                    m_criou = true;
                    m_dialog.dismiss();

                } else {

                    Alert alerta = new Alert(m_ctx);
                    VibraSounds.Play_Fail(m_ctx);
                    // On a duplicate the dialog stays open for another code; the database opened
                    // above is closed after either branch.
                    alerta.ShowInfoAlert("Aten\u00e7\u00e3o", "Este c\u00f3digo j\u00e1 existe!", "OK").show();

                }

                db_empresa.close();

            }
        });

        m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                if (m_criou==false) {
                    if (thisInstance.onFechouProduto!=null) thisInstance.onFechouProduto.onFechouProduto();
                }
            }

        });

        m_dialog.setTitle(m_Titulo);
        m_dialog.show();

        // BUTCANCELAR CLICK
        butCancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel only dismisses the dialog; the dismiss listener then calls
                // onFechouProduto because m_criou is still false.
                m_dialog.dismiss();
            }
        });

    }

}
