/*
 * Lets the user pick an origin and a destination location for stock transfers, open the scanner or
 * product-search screen to record items for that pair, and start sending the transfers still
 * pending. onCreate starts two background chains. One loads the origin list, then the destination
 * list, then the seller lookup. The other counts pending transfers and then also runs the seller
 * lookup. The seller lookup runs last in each chain, so a seller with a fixed location ends up
 * with that destination locked. The chosen pair is stored in settings keys suffixed with
 * m_TipoOpcao, so each operation type remembers its own last selection.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class frmTranfArmVend extends Activity {

    /**
     * Holds the activity itself, so the anonymous listeners and the AsyncTask subclasses share one
     * Context for dialogs, settings and database access.
     */
    Context mctx;
    /**
     * True selects the tablet layout; both layouts must define the same view ids, because the
     * lookups below do not depend on which layout was loaded.
     */
    boolean bigscr;
    Esel eselLocalizacaoOri;
    Esel eselLocalizacaoDest;
    Button butScanner;
    Button butPesqPro;  // Pesquisa de produtos
    Button butEnviarTransf;
    TextView txtbutEnviarTransfLabel;

    /**
     * Comes from the launching intent and supplies the seller code and the default origin and
     * destination locations.
     */
    Utilizador m_utilizador;
    /**
     * Operation type from the intent; it filters the TransferenciasLocalizacao counts, suffixes
     * the saved-setting keys and decides which selectors get enabled. Only 1 and 2 get special
     * handling.
     */
    int m_TipoOpcao = 0;

    //----------------------------------------------------------------------------------------------------------------------------------
    //  Devolve a Intent básica para utilização nesta atividade
    //----------------------------------------------------------------------------------------------------------------------------------
    public static Intent GetBaseIntent(Context mctx, Utilizador m_utilizador, int tipoopcao) {
        // onCreate reads the extras back under the keys "Utilizador" and "TipoOp", so both sides
        // must use the same names.
        Intent iTransferLocalizacao = new Intent(mctx, frmTranfArmVend.class);
        // Criar o Bundle associado a esta Inten
        Bundle iBundle = new Bundle();
        iBundle.putSerializable("Utilizador", m_utilizador);  // Quem está a utilizar o equipamento
        iBundle.putInt("TipoOp",tipoopcao);

        iTransferLocalizacao.putExtras(iBundle);
        return iTransferLocalizacao;
    }
    //----------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mctx=this;
        // Resgatar o Bundle associado ao intent
        Bundle iBundle=getIntent().getExtras();
        // The activity expects to be started with the intent from GetBaseIntent; the extras are
        // read directly with no fallback.
        m_utilizador=(Utilizador)iBundle.getSerializable("Utilizador");
        m_TipoOpcao=iBundle.getInt("TipoOp");

        bigscr=Funcoes.IsBigDisplay(this);
        if (bigscr) {
            setContentView(R.layout.frmtransfarmvend_tab);
        }
        else setContentView(R.layout.frmtransfarmvend);

        eselLocalizacaoOri=(Esel)findViewById(R.id.frmtransfarmvend_eselLocOri);
        eselLocalizacaoDest=(Esel)findViewById(R.id.frmtransfarmvend_eselLocDest);
        butScanner=(Button)findViewById(R.id.frmtransfarmvend_butTransfArmVendScanner);
        butPesqPro=(Button)findViewById(R.id.frmtransfarmvend_butTransfArmVendPesqPro);
        butEnviarTransf=(Button)findViewById(R.id.frmtransfarmvend_butEnviaTransferencias);
        txtbutEnviarTransfLabel=(TextView)findViewById(R.id.frmtransfarmvend_txtbutEnviaTransferenciasLabel);

        // Changing the origin re-runs the pending count, and through it the seller lookup, so a
        // seller's locked destination is applied again after every selection.
        eselLocalizacaoOri.setOnSelClickListener(new Esel.OnSelClickListener() {
            @Override
            public void onSelClick() {
                VerificaExistenciaTransferencias ce=new VerificaExistenciaTransferencias();
                ce.execute("");
            }
        });

        eselLocalizacaoDest.setOnSelClickListener(new Esel.OnSelClickListener() {
            @Override
            public void onSelClick() {
                VerificaExistenciaTransferencias ce=new VerificaExistenciaTransferencias();
                ce.execute("");
            }
        });

        // Quando o tipo de opção for o 1º ou 2º deve-se poder selecionar entre localizações
        if (m_TipoOpcao == 1) {
            eselLocalizacaoOri.setEnabled(true);
            eselLocalizacaoDest.setEnabled(true);
            setTitle("Transferências entre Localizações");
        }
        else if (m_TipoOpcao==2) {
             setTitle("Transferências entre Localizações");
             eselLocalizacaoOri.setEnabled(true);
             eselLocalizacaoDest.setEnabled(true);
        }
       // Ativar scanner
        butScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recording is blocked until the app version check passes; nothing is saved or
                // launched in that case.
                if (!MainMod.CheckLastVersion()) {
                   Alert al=new Alert(mctx);
                   al.ShowInfoAlert("Atenção",MainMod.Msg_lastVersionWarning,"Ok");
                   return;
                }
                // Verificar se a loalização destino não é igual a origem
                if (eselLocalizacaoOri.GetChave().equals(eselLocalizacaoDest.GetChave())) {
                    VibraSounds.Play_Fail(mctx);
                    Toast.makeText(mctx,"A Localização Origem não pode ser igual a de Destino!", Toast.LENGTH_LONG).show();
                    return;
                }

                // Guardar a definição da loclidade de Origem
                Funcoes.SaveSetting_String(mctx,"eselLocalizacaoOri"+m_TipoOpcao,eselLocalizacaoOri.GetChave());
                // Guardar a definição da loclidade de destino
                Funcoes.SaveSetting_String(mctx,"eselLocalizacaoDest"+m_TipoOpcao,eselLocalizacaoDest.GetChave());

                // Preparar e chamar o intent
                Intent iFrmTransArmVendScanner=frmTransArmVendScanner.GetBaseIntent(mctx,m_TipoOpcao,m_utilizador,eselLocalizacaoOri.GetChave(),eselLocalizacaoDest.GetChave());
                // When the scanner returns, onActivityResult may open the entries browser and
                // always recounts pending transfers.
                startActivityForResult(iFrmTransArmVendScanner,MainMod.FRMTRANSFARMVENDSCANNER);
            }
        });

        // pesquisa de produtos
        butPesqPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MainMod.CheckLastVersion()) {
                    Alert al=new Alert(mctx);
                    al.ShowInfoAlert("Atenção",MainMod.Msg_lastVersionWarning,"Ok");
                    return;
                }
                // Verificar se a loalização destino não é igual a origem
                if (eselLocalizacaoOri.GetChave().equals(eselLocalizacaoDest.GetChave())) {
                    VibraSounds.Play_Fail(mctx);
                    Toast.makeText(mctx,"A Localização Origem não pode ser igual a Destino!", Toast.LENGTH_LONG).show();
                    return;
                }
                // Guardar a definição da loclidade de Origem
                Funcoes.SaveSetting_String(mctx,"eselLocalizacaoOri"+m_TipoOpcao,eselLocalizacaoOri.GetChave());
                // Guardar a definição da loclidade de destino
                Funcoes.SaveSetting_String(mctx,"eselLocalizacaoDest"+m_TipoOpcao,eselLocalizacaoDest.GetChave());

                  // Preparar chamar o intent
                  Intent iFrmLancaProdutos=frmLancaProdutos.GetBaseIntent(mctx,m_TipoOpcao,eselLocalizacaoOri.GetChave(),eselLocalizacaoDest.GetChave(), m_utilizador);
                  // Its return is not matched in onActivityResult, but it still triggers the
                  // pending-transfer recount there.
                  startActivityForResult(iFrmLancaProdutos,MainMod.FRMLANCAPRODUTOS);
            }
        });

        butEnviarTransf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending passes two checks in sequence: first the service must be reachable, then
                // the device must be registered, and only after both is the local count consulted.
                final VerificaServico vs=new VerificaServico(mctx);
                vs.setOnVerifiedListener(new VerificaServico.onVerifiedListener() {
                    @Override
                    public void onVerified(boolean result) {
                        if (!result) {
                            Alert al2= new Alert(mctx);
                            al2.ShowInfoAlert("Atenção!","Não é possivel estabelecer ligação ao serviço !","OK").show();
                            return;
                        }
                        VerificaDeviceReg vd=new VerificaDeviceReg(mctx);
                        vd.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {
                            @Override
                            public void onVerified(boolean result, String info) {
                                if (result) {
                                    // Counts distinct origin/destination pairs that have a nonzero
                                    // quantity for this type; rows (A,B,5), (A,B,3) and (A,C,0)
                                    // give 1, so the selection screen shows one pair.
                                    int ntr=0;
                                    DB_Empresa dbemp=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
                                    dbemp.open();
                                    Cursor ctr=dbemp.Database().rawQuery("Select Count(*) from (Select distinct LocalizacaoOri,LocalizacaoDest from TransferenciasLocalizacao where Quantidade<>0 and TipoOpcao=?) ", new String[] {""+m_TipoOpcao});
                                    if (ctr!=null) {
                                        if (ctr.moveToNext()) {
                                            ntr=ctr.getInt(0);
                                        }
                                        ctr.close();
                                    }
                                    dbemp.close();
                                    // With no pending pair the selection screen is not opened and
                                    // an alert is shown instead.
                                    if (ntr>0) {
                                        // Preparar o intent
                                        Intent iFrmEnvTransfSel=frmEnvioTransferenciasArmazemSeleciona.GetBaseIntent(mctx,m_TipoOpcao,m_utilizador);
                                        startActivityForResult(iFrmEnvTransfSel,MainMod.FRMENVIOTRANSFERENCIASARMAZEMSELECIONA);
                                    }
                                    else {
                                        Alert al3= new Alert(mctx);
                                        al3.ShowInfoAlert("Atenção!","Não tem transferências para enviar!","OK").show();
                                    }

                                }
                                else {
                                    Alert al= new Alert(mctx);
                                    // The registration check supplies its own message, which is
                                    // shown as is.
                                    al.ShowInfoAlert("Atenção!",info,"OK").show();
                                }
                            }
                        });
                        // Starts the registration check; it is only reached from inside the
                        // service callback, so it never runs when the service check fails.
                        vd.Verifica();
                    }
                });
                // Starts the chain; everything above runs from its callback.
                vs.Verifica();
            }
        });
        // Carregar a lista de localizaçãos origem
        CarregaLocalizacoesOrigem cl=new CarregaLocalizacoesOrigem();
        cl.execute();
        VerificaExistenciaTransferencias ce=new VerificaExistenciaTransferencias();
        ce.execute("");
    }

    // Classe dedicada à verificação do vendedor
    private class VerificaVendedor extends AsyncTask<Void, Void, String> {
        private final ProgressDialog dialog = new ProgressDialog(frmTranfArmVend.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Verificando Vendedor!");
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            DB_Empresa dbemp=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
            dbemp.open();
            String loc="";
            // Takes the first matching row for the user's seller code; a missing row or a null
            // Localizacao leaves the result empty.
            Cursor ctl=dbemp.Database().rawQuery("select Localizacao from ConfiguraExportVendedores Where Vendedor=?", new String[] {m_utilizador.Vendedor});
            if (ctl!=null) {
                if (ctl.moveToFirst() && !ctl.isNull(ctl.getColumnIndex("Localizacao"))) {
                    loc=ctl.getString(ctl.getColumnIndex("Localizacao"));
                }
                ctl.close();
            }
            dbemp.close();

            return loc;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A non-blank result overrides any saved or default destination. A blank result
            // re-enables the destination selector for every operation type, including types that
            // onCreate left at the layout default.
            if (result.trim().length()>0 ) {
                eselLocalizacaoDest.SetChave(result);
                eselLocalizacaoDest.setEnabled(false);
            }
            else eselLocalizacaoDest.setEnabled(true);
            dialog.dismiss();
        }
    }
    // Classe dedicada à verificação da existencia de transferências
    private class VerificaExistenciaTransferencias extends AsyncTask<String, Void, Integer> {
         private final ProgressDialog dialog = new ProgressDialog(frmTranfArmVend.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Verificando Transferências");
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            DB_Empresa dbemp=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
            dbemp.open();
            int ntr=0;
            // Same pair count as the send button uses. Its result drives the send button's label and
            // which selectors are enabled.
            Cursor ctr=dbemp.Database().rawQuery("Select Count(*) from (Select distinct LocalizacaoOri,LocalizacaoDest from TransferenciasLocalizacao where Quantidade<>0 and TipoOpcao=?) "
                  , new String[] {""+m_TipoOpcao});
            if (ctr!=null) {
                if (ctr.moveToNext()) {
                    ntr=ctr.getInt(0);
                }
                ctr.close();
            }
            dbemp.close();

            return ntr;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The label reports pairs, not rows; the example of three rows with one nonzero pair
            // shows "Tem 1".
            txtbutEnviarTransfLabel.setText("Tem " +result+" transferências para enviar!");

            // Activar seleção de Localização origem e destino
            if (result>0) {
                if (m_TipoOpcao==1) {
                    eselLocalizacaoOri.setEnabled(true);
                    eselLocalizacaoDest.setEnabled(true);
                }
            }
            else {
                if (m_TipoOpcao==2) {
                    eselLocalizacaoOri.setEnabled(true);
                    eselLocalizacaoDest.setEnabled(true);
                }
            }
            dialog.dismiss();
            // Runs the seller lookup again so that enabling the destination above cannot undo a
            // seller's locked location.
            VerificaVendedor vv=new VerificaVendedor();
            vv.execute();
        }
    }

    // Classe dedicada ao carregamento das localizações no mestre esel origem
    private class CarregaLocalizacoesOrigem extends AsyncTask<Void, Void, String> {
        private final ProgressDialog dialog = new ProgressDialog(frmTranfArmVend.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Carregando Localizações!");
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String loc="";
            DB_Empresa dbemp=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
            dbemp.open();
            // The inner join drops inventory locations that have no 'Localizacao' entry in
            // ProdutosInventarioTabelas, and distinct collapses products that share a location.
            Cursor ctl=dbemp.Database().rawQuery("select distinct ProdutosInventario.Localizacao as Codigo, ProdutosInventarioTabelas.Descricao as Descricao from produtosinventario inner join ProdutosInventarioTabelas on ProdutosInventarioTabelas.Codigo=ProdutosInventario.Localizacao and ProdutosInventarioTabelas.Tabela='Localizacao' Order by ProdutosInventario.Localizacao ", null);
            if (ctl!=null) {
                while (ctl.moveToNext()) {
                    // Each record is the code, the field separator, then "[code] description",
                    // then the record separator; code "A01" with description "Cais" becomes "A01",
                    // SepField, "[A01] Cais", SepReg.
                    loc+=ctl.getString(ctl.getColumnIndex("Codigo")) + MainMod.Esel_SepField + "[" + ctl.getString(ctl.getColumnIndex("Codigo")) + "] " + ctl.getString(ctl.getColumnIndex("Descricao")) + MainMod.Esel_SepReg;
                }
                ctl.close();
            }
            dbemp.close();
            return loc;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            eselLocalizacaoOri.SetLista(result,MainMod.Esel_SepField,MainMod.Esel_SepReg);
            // The user's default origin is set first. A saved non-blank choice replaces it only if
            // the selector is enabled at that moment, which depends on the type and on whether the
            // count task has already finished.
            String config_locali=Funcoes.GetSettings_String(mctx,"eselLocalizacaoOri"+m_TipoOpcao);
            eselLocalizacaoOri.SetChave(m_utilizador.LocalizacaoOrigem);
            if (eselLocalizacaoOri.isEnabled()) {
                if (config_locali.trim().length()>0) eselLocalizacaoOri.SetChave(config_locali);
            }
            dialog.dismiss();
            // The destination list is loaded only after the origin has been set, which keeps the
            // two steps in order.
            CarregaLocalizacoesDestino cld=new CarregaLocalizacoesDestino();
            cld.execute();
        }
    }

    // Classse dedicada ao carregamento das localizações no mestre esel destino
    private class CarregaLocalizacoesDestino extends  AsyncTask<Void, Void, String> {
        private final ProgressDialog dialog = new ProgressDialog(frmTranfArmVend.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Carregando Localizações!");
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String loc="";
            DB_Empresa dbemp=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
            dbemp.open();
            // Unlike the origin query, this one has no join, so destinations may be locations that
            // currently have no stock.
            Cursor ctl=dbemp.Database().rawQuery("Select * from ProdutosInventarioTabelas where Tabela='Localizacao' Order By Codigo", null);
            if (ctl!=null) {
                while (ctl.moveToNext()) {
                    // Uses the same record format as the origin list, so both selectors parse with
                    // the same separators.
                    loc+=ctl.getString(ctl.getColumnIndex("Codigo")) + MainMod.Esel_SepField + "[" + ctl.getString(ctl.getColumnIndex("Codigo")) + "] " + ctl.getString(ctl.getColumnIndex("Descricao")) + MainMod.Esel_SepReg;
                }
                ctl.close();
            }
            dbemp.close();
            return loc;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            eselLocalizacaoDest.SetLista(result,MainMod.Esel_SepField,MainMod.Esel_SepReg);
            String config_locali=Funcoes.GetSettings_String(mctx,"eselLocalizacaoDest"+m_TipoOpcao);
            // Applies the user's default destination, then a saved non-blank choice if the
            // selector is enabled, following the same rule as the origin.
            eselLocalizacaoDest.SetChave(m_utilizador.LocalizacaoDestino);
            if (eselLocalizacaoDest.isEnabled()) {
                if (config_locali.trim().length()>0) eselLocalizacaoDest.SetChave(config_locali);
            }
            dialog.dismiss();

            // Verificar se é um vendedor com localização restrita
            VerificaVendedor vv=new VerificaVendedor();
            vv.execute();
        }
    }


    //----------------------------------------------------------------------------------------------------------------------------------
    // Processar regresso de atividades
    //----------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Coming back from the scanner opens the entries browser for "transferenciaslocalizacao"
        // when the quick-entry-return setting is 1 and the browse list holds at least one record.
        if (requestCode==MainMod.FRMTRANSFARMVENDSCANNER) {
            if (MainMod.EMP_VerLancaRapidoVoltar==1 && MainMod.m_nregistos_browse.size()>0) {
              Intent iFrmBrowseLancamentos=frmBrowseLancamentos.GetBaseIntent(mctx,"transferenciaslocalizacao",0);
              startActivityForResult(iFrmBrowseLancamentos,MainMod.FRMBROWSELANCAMENTOS);
            }
            
        }
        // Verificar se foi enviada alguma cloisa
       VerificaExistenciaTransferencias ce=new VerificaExistenciaTransferencias();
       ce.execute("");

    }

    //----------------------------------------------------------------------------------------------------------------------------------

}
