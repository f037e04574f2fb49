/*
 * Shows the rows of one movement table that match the NumRegisto values held in
 * MainMod.m_nregistos_browse, and marks each row as altered or inserted. GetBaseIntent packs a
 * table name and an option number into the Intent; onCreate reads them, picks the column set and
 * query for that table, and starts the load. sqlNumReg and args both walk the shared list in the
 * same order, so the placeholders and bound values line up one to one. When loading ends,
 * setAltInsListview fills the Modo column from the same list, and finish clears it.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class frmBrowseLancamentos extends Activity {
    //custom Listview
    ListViewManager m_listview;

    Context m_ctx;

    /**
     * Compared lower-cased in onCreate. A value other than the four handled tables leaves only the
     * Modo column, with no query and no load.
     */
    String m_tabela="";
    int m_opcao=0;


    /**
     * onCreate reads back the same "Tabela" and "TipoOP" keys, so a key renamed on one side is no
     * longer found on the other.
     */
    public static Intent GetBaseIntent(Context context, String tabela, int opcao) {
        Intent intent=new Intent(context, frmBrowseLancamentos.class);

        Bundle bundle=new Bundle();
        bundle.putString("Tabela",tabela);
        bundle.putInt("TipoOP",opcao);

        intent.putExtras(bundle);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        m_ctx=this;

        // Extras must be present and carry "Tabela". Without them, getExtras() returns null or
        // toLowerCase below receives null, and either way a NullPointerException is thrown.
        Bundle extras=getIntent().getExtras();
        m_tabela=extras.getString("Tabela");
        m_opcao=extras.getInt("TipoOP");

        setContentView(R.layout.frmbrowselancamentos);

        m_listview=(ListViewManager)findViewById(R.id.frmbrowselancamentos_lvwtabela);

        m_listview._setTextSize(18);
        m_listview._setRowHeight(50);
        m_listview._setCabHeight(50);
        m_listview._setPermanentSelector(false);

        ListViewColumn col;
        ListViewColumn colh;

        // Modo is the first column for every table. Each query selects an empty string under that
        // name, and setAltInsListview overwrites it after loading.
        col=new ListViewColumn("Modo","Modo",100,0,0,"",0);
        col.paddingLeft=10;
        m_listview._addColumn(col);

        // The four branches differ in table, join column and a few columns. Each adds a
        // zero-width, captionless NumRegisto column that setAltInsListview reads by name.
        if(m_tabela.toLowerCase().equals("doccli")) {
            colh=new ListViewColumn("NumRegisto","",0,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("Produto","Produto",180,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("DescProduto","Descrição",300,0,0,"",0);
            colh.paddingLeft=0;
            m_listview._addColumn(colh);

            // Quantity decimals follow MainMod.Config_CasaDecQuant in every branch.
            colh=new ListViewColumn("Quantidade","Qty",100,1,2,"",MainMod.Config_CasaDecQuant);
            colh.paddingLeft=0;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("UniVend","Uni V.",100,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("Localizacao","Loc",80,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            // DocCli and DocFor read the references from Ref0C and Ref1C, while the inventory and
            // transfer tables use Ref0 and Ref1. The headers come from MainMod.EMP_NomeRef0 and
            // EMP_NomeRef1 in all four.
            colh=new ListViewColumn("Ref0C",MainMod.EMP_NomeRef0,180,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("Ref1C",MainMod.EMP_NomeRef1,180,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("RefDtValidade","Dt.Validade",180,0,1,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            m_listview._setDbName(MainMod.DB_EmpresaName);
            m_listview._setSorted(false);
            m_listview._setSortkey("NumRegisto");
            m_listview._setFieldForRecordID("NumRegisto");

            // The extra condition is concatenated into the SQL and carries only ? marks; the
            // values are bound separately. With two entries it reads " and (DocCli.NumRegisto=?
            // or DocCli.NumRegisto=? ) ".
            String where_pars=sqlNumReg("DocCli");
            // The left outer join keeps rows whose Produto has no match in Produtos, with UniVend
            // and DescProduto null for them. NumRegisto>0 gives a WHERE clause that the optional "
            // and (...)" can always be appended to.
            m_listview._setSQLStatement("Select '' as Modo, DocCli.*, "
                    +" Produtos.UnidadeVenda as UniVend,"
                    +" Produtos.Descricao as DescProduto "
                    +" from DocCli "
                    +" Left Outer Join Produtos "
                    +" On Produtos.Codigo=DocCli.Produto "
                    +" Where DocCli.NumRegisto>0 "
                    +where_pars);

            // args() yields one value per entry in the order sqlNumReg wrote the placeholders, so
            // the shared list must not change between the two calls.
            m_listview._setSQLWherePars(Funcoes.ArrayList2Array(args()));

            // Modo depends on the loaded rows, so it is filled only once the load reports it has
            // finished.
            m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                @Override
                public void onLoadFinished(int cnt) {
                    setAltInsListview();
                }
            });

            // Loading starts only after the statement, parameters and listener are all in place.
            m_listview._Load();
        }
        else if(m_tabela.toLowerCase().equals("docfor")) {
            colh=new ListViewColumn("NumRegisto","",0,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("Produto","Produto",180,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("DescProduto","Descrição",300,0,0,"",0);
            colh.paddingLeft=0;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("Quantidade","Qty",100,1,2,"",MainMod.Config_CasaDecQuant);
            colh.paddingLeft=0;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("UniVend","Uni V.",100,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("Localizacao","Loc",80,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("Ref0C",MainMod.EMP_NomeRef0,180,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("Ref1C",MainMod.EMP_NomeRef1,180,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("RefDtValidade","Dt.Validade",180,0,1,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("PrecoAlterado","Preço Alt.",180,2,3,"0:Não;1:Sim;",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            // Only the DocFor branch shows the price columns; the price decimals follow
            // MainMod.Config_CasaDecPreco.
            colh=new ListViewColumn("Preco","Preço",180,1,2,"",MainMod.Config_CasaDecPreco);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            m_listview._setDbName(MainMod.DB_EmpresaName);
            m_listview._setSorted(false);
            m_listview._setSortkey("NumRegisto");
            m_listview._setFieldForRecordID("NumRegisto");

            String where_pars=sqlNumReg("DocFor");
            m_listview._setSQLStatement("Select '' as Modo, DocFor.*, "
                    +" Produtos.UnidadeVenda as UniVend,"
                    +" Produtos.Descricao as DescProduto "
                    +" from DocFor "
                    +" Left Outer Join Produtos "
                    +" On Produtos.Codigo=DocFor.Produto "
                    +" Where DocFor.NumRegisto>0 "
                    +where_pars);

            m_listview._setSQLWherePars(Funcoes.ArrayList2Array(args()));

            m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                @Override
                public void onLoadFinished(int cnt) {
                    setAltInsListview();
                }
            });

            m_listview._Load();
        }
        else if(m_tabela.toLowerCase().equals("produtosinventario")) {
            colh=new ListViewColumn("NumRegisto","",0,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("Codigo","Produto",180,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("Descricao","Descrição",300,0,0,"",0);
            colh.paddingLeft=0;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("Quantidade","Qty",100,1,2,"",MainMod.Config_CasaDecQuant);
            colh.paddingLeft=0;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("UniVend","Uni V.",100,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("Localizacao","Loc",80,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("Ref0",MainMod.EMP_NomeRef0,180,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("Ref1",MainMod.EMP_NomeRef1,180,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("RefDtValidade","Dt.Validade",180,0,1,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            m_listview._setDbName(MainMod.DB_EmpresaName);
            m_listview._setSorted(false);
            m_listview._setSortkey("NumRegisto");
            m_listview._setFieldForRecordID("NumRegisto");

            String where_pars=sqlNumReg("ProdutosInventario");
            m_listview._setSQLStatement("Select '' as Modo, ProdutosInventario.*, "
                    +" Produtos.UnidadeVenda as UniVend,"
                    +" Produtos.Descricao as DescProduto "
                    +" from ProdutosInventario "
                    +" Left Outer Join Produtos "
                    +" On Produtos.Codigo=ProdutosInventario.Codigo "
                    +" Where ProdutosInventario.NumRegisto>0 "
                    +where_pars);

            m_listview._setSQLWherePars(Funcoes.ArrayList2Array(args()));

            m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                @Override
                public void onLoadFinished(int cnt) {
                    setAltInsListview();
                }
            });

            m_listview._Load();
        }
        else if(m_tabela.toLowerCase().equals("transferenciaslocalizacao")) {
            colh=new ListViewColumn("NumRegisto","",0,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("Produto","Produto",180,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("DescProduto","Descrição",300,0,0,"",0);
            colh.paddingLeft=0;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("Quantidade","Qty",100,1,2,"",MainMod.Config_CasaDecQuant);
            colh.paddingLeft=0;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("UniVend","Uni V.",100,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            // Transfers show an origin and a destination location as two columns, instead of the
            // single Localizacao column used by the other tables.
            colh=new ListViewColumn("LocalizacaoOri","Loc.O",80,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("LocalizacaoDest","Loc.D",80,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("Ref0",MainMod.EMP_NomeRef0,180,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("Ref1",MainMod.EMP_NomeRef1,180,0,0,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            colh=new ListViewColumn("RefDtValidade","Dt.Validade",180,0,1,"",0);
            colh.paddingLeft=10;
            m_listview._addColumn(colh);

            m_listview._setDbName(MainMod.DB_EmpresaName);
            m_listview._setSorted(false);
            m_listview._setSortkey("NumRegisto");
            m_listview._setFieldForRecordID("NumRegisto");

            String where_pars=sqlNumReg("TransferenciasLocaLizacao");
            m_listview._setSQLStatement("Select '' as Modo, TransferenciasLocaLizacao.*, "
                    +" Produtos.UnidadeVenda as UniVend,"
                    +" Produtos.Descricao as DescProduto "
                    +" From TransferenciasLocaLizacao"
                    +" Left Outer Join Produtos "
                    +" On Produtos.Codigo=TransferenciasLocaLizacao.Produto"
                    +" Where TransferenciasLocaLizacao.NumRegisto>0 "
                    +where_pars);

            m_listview._setSQLWherePars(Funcoes.ArrayList2Array(args()));

            m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
                @Override
                public void onLoadFinished(int cnt) {
                    setAltInsListview();
                }
            });

            m_listview._Load();
        }


        // The base onCreate runs last, after the layout is set and the load has been started.
        super.onCreate(savedInstanceState);
    }

    /**
     * Each loaded row's NumRegisto is compared as text against every shared entry. An entry with
     * Modo "A" gives "Alt." and any other Modo gives "Ins.", while rows with no matching entry
     * keep the empty Modo. The inner loop stops at the first match, so a duplicate NumRegisto
     * takes its first entry's mode; the cost is rows times entries.
     */
    private void setAltInsListview() {
        String nreg;
        for(int i=0; i<m_listview._getRecordCount(); i++) {
            nreg=m_listview._getStringColumnValue(i, "NumRegisto");
            for(int a=0; a<MainMod.m_nregistos_browse.size(); a++) {
                if(String.valueOf(MainMod.m_nregistos_browse.get(a).NumRegisto).equals(nreg)) {
                    String modo=MainMod.m_nregistos_browse.get(a).Modo;
                    if(modo.equals("A")) modo="Alt.";
                    else modo="Ins.";
                    m_listview._setColumnValue(i,"Modo",modo,true);
                    break;
                }
            }
        }
    }

    /**
     * The shared list is consumed when the screen closes, not when it loads: a screen built again
     * (e.g. turned) queries by the same entries; an empty list would leave only NumRegisto>0.
     */
    @Override
    public void finish() {
        MainMod.m_nregistos_browse.clear();
        super.finish();
    }

    /**
     * Returns one decimal string per shared entry, in list order, for sqlNumReg's placeholders. An
     * empty list gives no values, matching the empty condition.
     */
    private ArrayList<String> args() {
        ArrayList<String> args=new ArrayList<String>();
        for(CLancEfect e: MainMod.m_nregistos_browse) {
            args.add(String.valueOf(e.NumRegisto));
        }
        return args;
    }

    /**
     * Returns one "T.NumRegisto=?" per shared entry, joined by " or " and wrapped as " and ( ... )
     * ". An empty list returns an empty string, and the query then shows every row with
     * NumRegisto>0.
     */
    private String sqlNumReg(String tabela) {
        StringBuilder sql=new StringBuilder();
        if(MainMod.m_nregistos_browse.size()>0) {
            for(CLancEfect e: MainMod.m_nregistos_browse) {
                // The separator precedes every placeholder except the first. The wrapping after
                // the loop supplies the leading " and (", so the result appends directly to the
                // WHERE clause.
                if(sql.length()>0) sql.append(" or ");
                sql.append(tabela+".NumRegisto=? ");
            }
        }
        if(sql.length()>0) {
            sql.insert(0," and (");
            sql.append(") ");
        }
        return sql.toString();
    }

}
