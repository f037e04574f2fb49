/*
 * Lets a user pick a product by typing, scanning, searching by description or using a separate
 * product screen, then choose one of its stock lots at the origin location and record a quantity
 * as a transfer. A lookup starts in butVerProduto's click handler, which cleans and converts the
 * code. It then goes to VerProduto, which checks the product in the company database and starts
 * LoadReferencias. That task lists the lots with positive stock and either posts a single lot at
 * once or fills the list for the user to tap. Posting happens only in ValidaProduto_e_Lanca, which
 * rechecks the product before handing the record to MainMod; m_referencias and m_adapter are
 * shared by the background tasks, the list click handler and the reset steps.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

public class frmTransArmVendScanner  extends Activity
{
    /**
     * Option type from the intent; it sets the title in onCreate and is forwarded to
     * MainMod.getQuantidade, PodeMeterIva, ActualizaRegistoTransferencias and the product search
     * screen.
     */
    private int m_TipoOpcao=0;
    /**
     * The origin location binds the Localizacao parameter of every ProdutosInventario query here,
     * so only stock at the origin is ever seen; the destination is only forwarded to MainMod calls
     * and to the product search screen.
     */
    String m_locori="", m_locdest="";
    /**
     * Set once from Funcoes.IsBigDisplay; it chooses both the screen layout and the row layout
     * used by ReferenciasAdapter.
     */
    boolean bigscr;
    Utilizador m_utilizador;

    /**
     * Quantity to post; it starts at 1, butMenos keeps it at 1 or more, a code that carries a
     * quantity may overwrite it, and it goes back to 1 after a posting attempt on a found product.
     */
    Valor evalQuantidade;
    EditText txtProduto;
    ImageButton butMais, butMenos;
    ImageButton butPesqProdutos,butVerProduto, butGravar;
    TextView tv_DescricaoProduto;
    cPesqDescricao m_pesqdescpro;
    TextView tv_cabRef0,tv_cabRef1,tv_Existencia;
    ListView m_lvwReferencias;
    /**
     * Created only when LoadReferencias finds several lots, so it stays null until then; the null
     * checks before notifyDataSetChanged depend on this.
     */
    private ReferenciasAdapter m_adapter;
    /**
     * Lots of the current product at the origin; null until the first LoadReferencias run, which
     * replaces it with a new list on its background thread, and cleared when a new lookup starts
     * or a posting finishes.
     */
    ArrayList<Inventario> m_referencias;
    /**
     * Column header captions filled by SetCabCaptions from ParamGeral; they stay empty until that
     * task ends, or if the table has no rows.
     */
    String cabRef0="",cabRef1="",cabRefDtValidade="";

    Context mctx;

    /**
     * Packs the option type, user and both locations under the same keys that onCreate reads back,
     * so this screen should be opened through this intent.
     */
    public static Intent GetBaseIntent(Context ctx, int TipoOpcao,Utilizador utilizador,String LocOri,String LocDest)
    {
        Intent frm = new Intent(ctx,frmTransArmVendScanner.class);
        Bundle bParams = new Bundle();
        bParams.putInt("TipoOpcao", TipoOpcao);
        bParams.putSerializable("Utilizador",utilizador);
        bParams.putSerializable("LocOri",LocOri);
        bParams.putSerializable("LocDest", LocDest);
        frm.putExtras(bParams);
        return frm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mctx=this;

        // The extras come from GetBaseIntent; without them getExtras returns null and the reads
        // below throw.
        Bundle bParams = getIntent().getExtras();

        m_TipoOpcao = bParams.getInt("TipoOpcao");
        m_utilizador = (Utilizador)bParams.getSerializable("Utilizador");
        m_locori = bParams.getString("LocOri");
        m_locdest = bParams.getString("LocDest");

        bigscr = Funcoes.IsBigDisplay((Activity)mctx);

        if (bigscr)
            setContentView(R.layout.frmtransfarmvend_scanner_tab);
        else
            setContentView(R.layout.frmtransfarmvend_scanner);

        // Both known option values set the same title; any other value keeps the activity's
        // default title.
        switch(m_TipoOpcao)
        {
            case 1:
                this.setTitle("Transferências entre Localizações");
                break;
            case 2:
                this.setTitle("Transferências entre Localizações");
                break;
        }

        tv_cabRef0 = (TextView)findViewById(R.id.frmtranfarmvend_scanner_cabRef0);
        tv_cabRef1 = (TextView)findViewById(R.id.frmtranfarmvend_scanner_cabRef1);
        evalQuantidade = (Valor)findViewById(R.id.frmtranfarmvend_scanner_evalQuantidade);
        txtProduto = (EditText)findViewById(R.id.frmtranfarmvend_scanner_txtProduto);
        butMais= (ImageButton)findViewById(R.id.frmtranfarmvend_scanner_butMais);
        butMenos= (ImageButton)findViewById(R.id.frmtranfarmvend_scanner_butMenos);
        butPesqProdutos = (ImageButton)findViewById(R.id.frmtranfarmvend_scanner_butPesqProd);
        butVerProduto = (ImageButton)findViewById(R.id.frmtranfarmvend_scanner_butVerProduto);
        tv_DescricaoProduto=(TextView)findViewById(R.id.frmtranfarmvend_scanner_txtDescricaoProduto);
        m_lvwReferencias = (ListView)findViewById(R.id.frmtranfarmvend_scanner_lvwReferencias);

        m_pesqdescpro = (cPesqDescricao)findViewById(R.id.frmtranfarmvend_scanner_PesqProDesc);
        // Picking an entry in the description search writes its code into the field and clicks
        // butVerProduto, so it follows the same lookup path as a typed code.
        m_pesqdescpro.setOnClicouListener(new cPesqDescricao.onClicouListener()
        {
            @Override
            public void onClicou(String Codigo)
            {
                txtProduto.setText(Codigo);
                butVerProduto.performClick();
            }
        });

        m_lvwReferencias.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
            {
                // Only one lot is marked at a time: every row is unmarked before the tapped one is
                // marked, and getView draws the radio buttons from Selecionado.
                for (Inventario ref : m_referencias)
                    ref.Selecionado = 0;

                final Inventario inv = m_referencias.get(pos);
                inv.Selecionado = 1;

                m_adapter.notifyDataSetChanged();

                // The quantity is checked against the tapped lot before confirmation is asked. For
                // example, quantity 0 gives a toast, and quantity 6 on a lot showing Existencia 5
                // gives an alert; in both cases the mark is undone.
                if (evalQuantidade.getValor() <= 0)
                {
                    VibraSounds.Play_Fail(mctx);
                    Toast.makeText(mctx, "A Quantidade não pode ser Zero!", Toast.LENGTH_SHORT).show();
                    inv.Selecionado = 0;
                    m_adapter.notifyDataSetChanged();
                    return;
                }

                if (evalQuantidade.getValor() > inv.Existencia)
                {
                    VibraSounds.Play_Fail(mctx);
                    Alert alert = new Alert(mctx);
                    alert.ShowInfoAlert("Atenção", "Não pode lançar mais do que o stock existente!", "Ok").show();
                    inv.Selecionado = 0;
                    m_adapter.notifyDataSetChanged();
                }
                else
                {
                    // Posting waits for the user: Sim posts the tapped lot through
                    // ValidaProduto_e_Lanca with the quantity as it is at that moment, and
                    // Cancelar only clears the mark.
                    AlertDialog.Builder alert = new AlertDialog.Builder(mctx);
                    alert.setTitle("Confirma? ");
                    alert.setPositiveButton("Sim", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            ValidaProduto_e_Lanca(inv);
                        }
                    });

                    alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            inv.Selecionado = 0;
                            m_adapter.notifyDataSetChanged();

                            dialog.cancel();
                        }
                    });

                    alert.show();

                }
            }
        });

        evalQuantidade.setEnabled(false);
        evalQuantidade.setEditOnAlert(true);
        evalQuantidade.setValor(1);
        // Negative values from the Valor alert are replaced by 1. Zero passes here and is refused
        // later, when a lot is tapped or a single lot would post.
        evalQuantidade.setOnValorAlertListener(new Valor.onValorAlertListener()
        {
            @Override
            public void onValorAlert(double valor)
            {
                if (valor < 0)
                {
                    evalQuantidade.setValor(1);
                    VibraSounds.Play_Fail(mctx);
                    Alert alert = new Alert(mctx);
                    alert.ShowInfoAlert("Atenção","Não pode introduzir quantidades negativas !","Ok").show();
                }
            }
        });
        butMais.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                evalQuantidade.setValor(evalQuantidade.getValor() + 1);
            }
        });

        butMenos.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Never goes below 1: at 1 the press does nothing, and at 3 it gives 2. butMais
                // has no upper bound.
                if (evalQuantidade.getValor() > 1)
                    evalQuantidade.setValor(evalQuantidade.getValor() - 1);
            }
        });

        butPesqProdutos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the manual product screen with the same option, locations and user;
                // onActivityResult acts only on the scanner request, so no result from this screen
                // is used here.
                Intent frmproduto = frmLancaProdutos.GetBaseIntent(mctx,m_TipoOpcao,m_locori,m_locdest,m_utilizador);
                startActivityForResult(frmproduto, MainMod.FRMLANCAPRODUTOS);
            }
        });

        butPesqProdutos.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(mctx, "Lançar manualmente pesquisando produtos pela descrição!", Toast.LENGTH_LONG).show();
                return false;
            }
        });


        butVerProduto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each lookup first empties the current lot list, so rows of a previous product
                // are not shown next to a new code while the lookup runs.
                if (m_referencias != null)
                {
                    m_referencias.clear();

                    if (m_adapter!=null)
                        m_adapter.notifyDataSetChanged();
                }

                // Special characters are stripped first; a code that is blank after that only
                // clears the description and stops.
                String codigo = Funcoes.LimpaStringsChrEsp(txtProduto.getText().toString());

                if (codigo.trim().length() == 0)
                {
                    tv_DescricaoProduto.setText("");
                    return;
                }

                // When the company setting is 1, the code is passed through Funcoes.Zerar with 15
                // and written back, so the field shows the same value that is then converted and
                // looked up.
                if (MainMod.EMP_ZerarProduto==1)
                {
                    codigo = Funcoes.Zerar(codigo,15);
                    txtProduto.setText(codigo);
                }

                // The lookup continues in the callback. It writes the converted code back and
                // applies the quantity carried by the code only when MainMod.UsaQuantCodBarras is
                // 1 and the code has one. Only after that does it run VerProduto; nothing after
                // Converte depends on the result.
                ConverteCodigoProduto converterCodigo = new ConverteCodigoProduto(mctx,codigo,false);
                converterCodigo.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener() {
                    @Override
                    public void onTerminou(String CodigoProduto, boolean eQuantidadeCodBar, double Quantidade) {
                        txtProduto.setText(CodigoProduto);
                        if ((MainMod.UsaQuantCodBarras == 1)&&(eQuantidadeCodBar))
                            evalQuantidade.setValor(Quantidade);

                        VerProduto(CodigoProduto);
                    }
                });

                converterCodigo.Converte();
            }
        });

        // Any editor action, such as Enter from a scanner keyboard, starts the lookup; returning
        // false keeps the default editor handling.
        txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                txtProduto.setText(v.getText());
                butVerProduto.performClick();
                return false;
            }
        });
        txtProduto.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press opens the scanner screen only when the field is empty; when there
                // is text, nothing extra happens.
                if (txtProduto.getText().toString().trim().length() == 0) {
                    Intent frmscanner = frmScanner.GetBaseIntent(mctx, "Scan");
                    startActivityForResult(frmscanner, MainMod.FRMSCANNER);
                }
                return false;
            }
        });

        // Header captions load in the background after all handlers are set up, with a progress
        // dialog shown meanwhile.
        new SetCabCaptions().execute();



    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results of the scanner request are used: the barcode extra goes into the
        // field and is looked up like a typed code. Missing data or extras throw inside the try
        // and are only logged.
        if (resultCode == RESULT_OK)
        {
            try
            {
                if (requestCode == MainMod.FRMSCANNER)
                {
                    Bundle extras = data.getExtras();
                    String contents = extras.getString("barcode");

                    txtProduto.setText(contents);
                    txtProduto.requestFocus();
                    butVerProduto.performClick();

                }
            }
            catch (Exception e)
            {
                Log.e("Scan", e.getMessage(), e);
            }
        }
    }
    /**
     * Checks the code against the origin's stock before lots are loaded. inv collects what
     * LoadReferencias filters on: for a 654321 code it carries the refs of the matching row, and
     * otherwise only the product code, with the refs left null so that lots of any ref are listed.
     */
    private void VerProduto(String CodigoProduto)
    {
        // Becomes true only when a 654321 code matches a row; it tells LoadReferencias to match
        // that row's exact refs.
        boolean eQuantidadeCodBar=false;
        String _codigoprodutorlv=CodigoProduto;


        DB_Empresa db_empresa = new DB_Empresa(mctx,MainMod.DB_EmpresaName);
        db_empresa.open();

        Inventario inv = new Inventario();

        if (CodigoProduto.startsWith("654321")) // PT : Trata-se de um Código de Barras 654321......
        {
            // Barcode and origin location select the rows, and only the first row is read.
            Cursor cur = db_empresa.Database().rawQuery("Select * from ProdutosInventario Where CodigoBarras=? and Localizacao=? Order By CodigoBarras Desc", new String[]{CodigoProduto, m_locori});

            if (cur != null)
            {
                // No row for that barcode at the origin. MainMod.ProdutoValido on the field text
                // chooses between the no-stock-here message and the unknown-product message, then
                // the field is cleared.
                if (cur.getCount() <= 0)
                {
                    cur.close();
                    db_empresa.close();

                    MainMod.FechaTeclado(mctx,txtProduto);
                    VibraSounds.Play_Fail(mctx);
                    Alert alert = new Alert(mctx);

                    if (MainMod.ProdutoValido(mctx,txtProduto.getText().toString()))
                        alert.ShowInfoAlert("Atenção", "Produto sem histórico/existência para a localização seleccionada !", "Ok").show();
                    else
                        alert.ShowInfoAlert("Atenção", "Produto Inexistente !", "Ok").show();

                    txtProduto.setText("");
                    return;
                }

                if (cur.moveToNext())
                {
                    // The barcode is replaced by the product code, so the second query and the
                    // field both use the product code.
                    _codigoprodutorlv = cur.getString(cur.getColumnIndex("Codigo"));

                    // PT :Foi localizado o produto ...
                    eQuantidadeCodBar = true;

                    txtProduto.setText(_codigoprodutorlv);

                    inv.Produto = cur.getString(cur.getColumnIndex("Codigo"));
                    inv.Ref0 = cur.getString(cur.getColumnIndex("Ref0"));
                    inv.Ref1 = cur.getString(cur.getColumnIndex("Ref1"));
                    inv.RefDtValidade = cur.getString(cur.getColumnIndex("RefDtValidade"));
                    inv.Localizacao = cur.getString(cur.getColumnIndex("Localizacao"));
                    // Stock here is the column value minus MainMod.getQuantidade for this lot and
                    // these locations; for example, 10 in the table and 3 from getQuantidade give
                    // 7. LoadReferencias works out the listed figure again from the table.
                    inv.Existencia = cur.getDouble(cur.getColumnIndex("Existencia")) - MainMod.getQuantidade(mctx,m_TipoOpcao,inv,m_locori,m_locdest,m_utilizador);
                    inv.NumRegisto = cur.getInt(cur.getColumnIndex("NumRegisto"));

                    //PT : Fecho o cursor aqui; a Base de dados fica aberta para a consulta lá em baixo
                    cur.close();
                }
            }
        }
        else
            inv.Produto = CodigoProduto;

        // The second query joins Produtos to get the block flag, description and sale unit for the
        // code at the origin; no row means the product has no inventory line there.
        Cursor cur = db_empresa.Database().rawQuery("Select Produtos.Movimenta, ProdutosInventario.Quantidade,ProdutosInventario.Descricao,ProdutosInventario.TipoProduto, Produtos.UnidadeVenda from ProdutosInventario " +
                                                        "inner join Produtos on Produtos.Codigo=ProdutosInventario.Codigo " +
                                                        "Where ProdutosInventario.Codigo=? and ProdutosInventario.Localizacao=?", new String[] {_codigoprodutorlv, m_locori});

        if (cur.moveToNext())
        {
            int movimenta = cur.getInt(cur.getColumnIndex("Movimenta"));

            // Movimenta 0 stops the lookup with the blocked-product alert: no lots are loaded, and
            // both the field and the description are cleared.
            if (movimenta==0)
            {
                cur.close();
                db_empresa.close();

                Alert alert = new Alert(mctx);
                VibraSounds.Play_Fail(mctx);
                alert.ShowInfoAlert("Atenção","Produto Bloqueado !","Ok").show();

                txtProduto.setText("");
                tv_DescricaoProduto.setText("");
                return;
            }

            String descricaoproduto = cur.getString(cur.getColumnIndex("Descricao"));
            String unidadeproduto = cur.getString(cur.getColumnIndex("UnidadeVenda"));

            // The unit is added in brackets only when it is not blank; for example, Leite with UN
            // shows Leite [UN], and a blank unit shows the description alone.
            StringBuilder sb = new StringBuilder();
            sb.append(descricaoproduto);

            if (unidadeproduto.trim().length()>0)
                sb.append(" "+"["+unidadeproduto+"]") ;

            tv_DescricaoProduto.setText(sb.toString());

            cur.close();
            db_empresa.close();

            // Lots load after this cursor and database are closed, because the task opens its own
            // connection on its worker thread.
            LoadReferencias reference = new LoadReferencias(eQuantidadeCodBar);
            reference.execute(inv);

            MainMod.FechaTeclado(mctx,txtProduto);
        }
        else
        {
            //PT : Produto não localizado, informar sonoramente !
            Alert alert = new Alert(mctx);
            VibraSounds.Play_Fail(mctx);

            MainMod.FechaTeclado(mctx,txtProduto);


            if (MainMod.ProdutoValido(mctx,txtProduto.getText().toString()))
                alert.ShowInfoAlert("Atenção", "Produto sem histórico/existência para a localização seleccionada !", "Ok").show();
            else
                alert.ShowInfoAlert("Atenção", "Produto Inexistente !", "Ok").show();

            txtProduto.setText("");
            cur.close();
            db_empresa.close();
        }

    }
    /**
     * Posts the chosen lot with the current quantity. It first confirms that the product still has
     * a ProdutosInventario row at the origin, then asks MainMod.PodeMeterIva whether the lot's
     * IvaTabVenda can be added for this option and pair of locations; the record is written only
     * if both checks pass. Both callers pass a lot read by LoadReferencias, so IvaTabVenda is
     * filled.
     */
    private void ValidaProduto_e_Lanca(Inventario inv)
    {
        String CodigoProduto = inv.Produto;

        DB_Empresa db_empresa = new DB_Empresa(mctx,MainMod.DB_EmpresaName);
        db_empresa.open();

        Cursor cur = db_empresa.Database().rawQuery("Select Descricao from ProdutosInventario Where Codigo=? and Localizacao=?", new String[] {CodigoProduto, m_locori});

        boolean ProdutoOK = false;

        if (cur.getCount()>0)
            ProdutoOK = true;

        cur.close();
        db_empresa.close();

        if (ProdutoOK)
        {
            boolean pode_lancar = MainMod.PodeMeterIva(mctx,m_TipoOpcao,m_locori,m_locdest,inv.IvaTabVenda);

            if (pode_lancar)
            {
                MainMod.ActualizaRegistoTransferencias(mctx,m_TipoOpcao, inv, evalQuantidade.getValor(), m_utilizador,m_locori, m_locdest);
                Toast.makeText(mctx,"Registo efectuado com sucesso!",Toast.LENGTH_SHORT).show();

            }
            else
            {
                VibraSounds.Play_Fail(mctx);
                Alert alert = new Alert(mctx);
                alert.ShowInfoAlert("Atenção","Chegou ao limite de 4 ivas diferentes na transferência para estas localizações origem/destino.\n"
                        + "Encerre a transferência para continuar.","Ok").show();
            }

            // A found product resets the screen for the next scan, whether it was posted or
            // refused by the IVA limit: quantity 1, empty field and list, and focus back on the
            // field.
            evalQuantidade.setValor(1);
            txtProduto.setText("");

            if (m_referencias != null)
                m_referencias.clear();

            if (m_adapter != null)
                m_adapter.notifyDataSetChanged();

            txtProduto.requestFocus();

            MainMod.FechaTeclado(mctx,txtProduto);
        }
        else
        {
            VibraSounds.Play_Fail(mctx);
            Alert alert = new Alert(mctx);

            // The product is gone from the origin, so the same two messages as in the lookup are
            // chosen by MainMod.ProdutoValido; the quantity and list are left as they are.
            if (MainMod.ProdutoValido(mctx,txtProduto.getText().toString()))
                alert.ShowInfoAlert("Atenção", "Produto sem histórico/existência para a localização seleccionada !", "Ok").show();
            else
                alert.ShowInfoAlert("Atenção", "Produto Inexistente !", "Ok").show();

            txtProduto.setText("");
        }
    }
    /**
     * Reads DescRef0 and DescRef1 from the first ParamGeral row off the UI thread, then shows them
     * as column headers in onPostExecute, which runs on the UI thread, so the views are touched
     * only there.
     */
    private class SetCabCaptions extends AsyncTask<Void, Void, Void>
    {
        private final ProgressDialog dialog = new ProgressDialog(frmTransArmVendScanner.this);

        @Override
        protected void onPreExecute()
        {
            this.dialog.setMessage("Aguarde por Favor");
            this.dialog.show();
            super.onPreExecute();
        }

        protected Void doInBackground(Void... args)
        {
            DB_Empresa db_empresa = new DB_Empresa(mctx,MainMod.DB_EmpresaName);
            db_empresa.open();

            Cursor cur = db_empresa.Database().rawQuery("Select * from ParamGeral ", null);
            if (cur!=null)
            {
                // When the table has no rows, both captions stay empty.
                if ((cur.getCount() > 0)&&(cur.moveToFirst()))
                {
                    cabRef0 = cur.getString(cur.getColumnIndex("DescRef0"));
                    cabRef1 = cur.getString(cur.getColumnIndex("DescRef1"));
                }
            }
            cur.close();
            db_empresa.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            tv_cabRef0.setText(cabRef0);
            tv_cabRef1.setText(cabRef1);
            dialog.dismiss();
        }
    }
    /**
     * Shows each lot as a row with a radio button, location, both refs, validity and stock. It
     * keeps the list object it was built with, not a copy, so clearing that list and calling
     * notifyDataSetChanged empties the view.
     */
    public class ReferenciasAdapter extends BaseAdapter
    {
        private Context c;
        private ArrayList<Inventario> elements;

        public ReferenciasAdapter(Context _c, ArrayList<Inventario> _elements)
        {
            elements = _elements;
            c = _c;
        }
        public int getCount()
        {
            return elements.size();
        }

        public Object getItem(int position)
        {
            return elements.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }
        public void Remove(int position)
        {
            notifyDataSetChanged();
        }
        /**
         * Reuses a recycled row when one is given; a new row gets the big or small layout that
         * bigscr chooses. Every field is set on each call, so a recycled row never keeps an old
         * lot's values.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Inventario current = elements.get(position);

            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (bigscr)
                    convertView = inflater.inflate(R.layout.frmtransarmvendscanner_row_tab,null);
                else
                    convertView = inflater.inflate(R.layout.frmtransfarmvend_scanner_row, null);
            }

            RadioButton radio = (RadioButton)convertView.findViewById(R.id.frmtranfarmvend_scanner_row_radioSelect);
            boolean checked=false;

            // The radio state mirrors Selecionado, so the item click handler changes the selection
            // by editing the lots and notifying the adapter.
            if (current.Selecionado == 1)
                checked=true;

            radio.setChecked(checked);
            radio.setTag(current);

            TextView tv_Localizacao = (TextView)convertView.findViewById(R.id.frmtranfarmvend_scanner_row_Localizacao);
            TextView tv_Ref0 = (TextView)convertView.findViewById(R.id.frmtranfarmvend_scanner_row_Ref0);
            TextView tv_Ref1 = (TextView)convertView.findViewById(R.id.frmtranfarmvend_scanner_row_Ref1);
            TextView tv_RefDtValidade = (TextView)convertView.findViewById(R.id.frmtranfarmvend_scanner_row_RefDtValidade);
            TextView tv_Existencia = (TextView)convertView.findViewById(R.id.frmtranfarmvend_scanner_row_Existencia);

            tv_Localizacao.setText(current.Localizacao);
            tv_Ref0.setText(current.Ref0);
            tv_Ref1.setText(current.Ref1);
            tv_RefDtValidade.setText(current.RefDtValidade);
            // Stock is formatted through Funcoes.FDNum with MainMod.Config_CasaDecQuant.
            tv_Existencia.setText(Funcoes.FDNum(current.Existencia,MainMod.Config_CasaDecQuant));

            return convertView;
        }
    }
    /**
     * Lists the lots of one product at the origin whose stock, plus the DocFor quantities for the
     * same product, location, refs and validity, is above zero. It then either posts at once or
     * shows the list; the flag from VerProduto decides whether the lot refs must match exactly.
     */
    private class LoadReferencias extends AsyncTask<Inventario, Void, Void>
    {
        private final ProgressDialog dialog = new ProgressDialog(frmTransArmVendScanner.this);
        boolean m_is654321;

        public LoadReferencias(boolean is654321)
        {
            m_is654321 = is654321;
        }

        @Override
        protected void onPreExecute()
        {
            this.dialog.setMessage("Carregando Referências");
            this.dialog.show();
            super.onPreExecute();
        }

        protected Void doInBackground(Inventario... args)
        {
            // Only the first argument is read.
            Inventario produto = args[0];

            DB_Empresa db_empresa = new DB_Empresa(mctx,MainMod.DB_EmpresaName);
            db_empresa.open();

            StringBuilder sb = new StringBuilder();
            sb.append("Select ProdutosInventario.NumRegisto, ProdutosInventario.TipoProduto, ProdutosInventario.Codigo, ProdutosInventario.Ref0, ProdutosInventario.Ref1, ProdutosInventario.RefDtValidade, ProdutosInventario.Localizacao, ProdutosInventario.Existencia, ProdutosInventario.IvaTabVenda ");
            sb.append("from ProdutosInventario ");
            sb.append("Where ProdutosInventario.Codigo=? and ProdutosInventario.Localizacao=? ");
            // For example, Existencia 0 with DocFor quantities summing to 3 is listed; 2 with no
            // DocFor rows gets 0 from IfNull and is listed; and -1 with a sum of 1 totals 0 and is
            // left out.
            sb.append("and ProdutosInventario.Existencia +  "+"IfNull((Select Sum(DocFor.Quantidade) from DocFor Where DocFor.Produto = ProdutosInventario.Codigo and DocFor.Localizacao = ProdutosInventario.Localizacao and DocFor.Ref0C=ProdutosInventario.Ref0 and DocFor.Ref1C=ProdutosInventario.Ref1 and DocFor.RefDtValidade = ProdutosInventario.RefDtValidade),0) "+" > 0 ");

            // Parameters are added in the same order as their placeholders are appended, which is
            // what binds each value to the right placeholder.
            ArrayList<String> params = new ArrayList<String>();
            params.add(produto.Produto);
            params.add(m_locori);

            // For a 654321 code all three refs must match, even empty ones. Otherwise only
            // non-empty refs filter, so with all refs null, as VerProduto leaves them for other
            // codes, every lot with stock is listed.
            if (this.m_is654321)
            {
                sb.append(" and Ref0=? and Ref1=? and RefDtValidade=?");
                params.add(produto.Ref0);
                params.add(produto.Ref1);
                params.add(produto.RefDtValidade);
            }
            else
            {
                if ((produto.Ref0 != null)&&(produto.Ref0.length()>0))
                {
                    sb.append("and Ref0=?");
                    params.add(produto.Ref0);
                }

                if ((produto.Ref1 != null)&&(produto.Ref1.length()>0))
                {
                    sb.append("and Ref1=?");
                    params.add(produto.Ref1);
                }

                if ((produto.RefDtValidade != null)&&(produto.RefDtValidade.length()>0))
                {
                    sb.append("and RefDtValidade=?");
                    params.add(produto.RefDtValidade);
                }
            }

            // rawQuery takes a String array, so the Object array from toArray is copied into one.
            String [] parametros = Arrays.copyOf(params.toArray(),params.toArray().length, String[].class);

            sb.append("order by Localizacao,Ref0,Ref1,RefDtValidade ");

            // The shared list is replaced here on the background thread, before the query runs.
            m_referencias = new ArrayList<Inventario>();

            Cursor cur = db_empresa.Database().rawQuery(sb.toString(), parametros);

            if (cur!=null)
            {
                if (cur.getCount()>0)
                {
                    while (cur.moveToNext())
                    {
                        Inventario inv = new Inventario();

                        inv.Produto = cur.getString(cur.getColumnIndex("Codigo"));
                        inv.Ref0 = cur.getString(cur.getColumnIndex("Ref0"));
                        inv.Ref1 = cur.getString(cur.getColumnIndex("Ref1"));
                        inv.RefDtValidade = cur.getString(cur.getColumnIndex("RefDtValidade"));
                        inv.Localizacao = cur.getString(cur.getColumnIndex("Localizacao"));
                        // Listed stock is the table value plus MainMod.getQuantidadeTotalLancada
                        // for this lot at the origin; for example, 10 and 2 give 12. The quantity
                        // checks before posting compare against this figure.
                        inv.Existencia = cur.getDouble(cur.getColumnIndex("Existencia")) + MainMod.getQuantidadeTotalLancada(mctx,inv,m_locori);
                        inv.NumRegisto = cur.getInt(cur.getColumnIndex("NumRegisto"));
                        inv.IvaTabVenda = cur.getString(cur.getColumnIndex("IvaTabVenda"));

                        m_referencias.add(inv);
                    }
                }
                cur.close();
            }
            db_empresa.close();

            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            int Lancar=0;
            boolean Erro=false;

            // No lot qualifies: the task alerts, clears and refocuses the field, and dismisses the
            // dialog itself before returning.
            if (m_referencias.size()==0)
            {
                this.dialog.dismiss();
                VibraSounds.Play_Fail(mctx);
                Alert alert = new Alert(mctx);

                if (MainMod.ProdutoValido(mctx,txtProduto.getText().toString()))
                    alert.ShowInfoAlert("Atenção", "Produto sem histórico/existência para a localização seleccionada !", "Ok").show();
                else
                    alert.ShowInfoAlert("Atenção", "Produto Inexistente !", "Ok").show();

                txtProduto.setText("");
                txtProduto.requestFocus();
                return;
            }

            Inventario inv = m_referencias.get(0);


            // PT : Só uma referência, lança-se diretamente
            if (m_referencias.size()==1)
            {
                // Lancar 1 means post at once. It is set only for a single lot and is dropped if
                // either check fails; for example, quantity 3 on stock 5 posts, while quantity 6
                // alerts with the stock shown.
                Lancar=1;

                if (evalQuantidade.getValor() <= 0)
                {
                    VibraSounds.Play_Fail(mctx);
                    Alert alert = new Alert(mctx);
                    alert.ShowInfoAlert("Atenção", "A Quantidade não pode ser Zero!!", "Ok").show();
                    Erro=true;
                    Lancar=0;
                }

                if (evalQuantidade.getValor() > inv.Existencia)
                {
                    VibraSounds.Play_Fail(mctx);
                    Alert alert = new Alert(mctx);
                    alert.ShowInfoAlert("Atenção","Não pode lançar mais do que o stock existente\n(Existência:"+inv.Existencia+") !","Ok").show();
                    Erro=true;
                    Lancar=0;
                }
            }

            // Lancar stays 0 without Erro only for several lots, which get a new adapter for the
            // user to tap; a failed single-lot check only clears the field.
            if (Lancar==0)
            {
                if (!Erro)
                {
                    m_adapter = new ReferenciasAdapter(mctx,m_referencias);
                    m_lvwReferencias.setAdapter(m_adapter);
                }
                else
                    txtProduto.setText("");
            }
            else
            {
                // A single lot with a valid quantity goes straight to posting without a tap or
                // confirmation.
                ValidaProduto_e_Lanca(inv);
            }
            // Dismisses the dialog on every path that reaches the end; the empty case has already
            // dismissed it.
            this.dialog.dismiss();
        }
    }
}
