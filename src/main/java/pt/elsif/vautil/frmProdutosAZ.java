/*
 * Shows a grid of letter buttons, one for each distinct first letter of the inventory product
 * descriptions that match the filters passed in the launching Intent. A caller builds that Intent
 * with GetBaseIntentInv. onCreate copies its extras into the fields, builds a scrolling table and
 * calls LoadAZ, which queries the company database and fills the table. Tapping a letter opens
 * frmProdutosAAZZ with the same filters plus the letter, and onActivityResult passes its OK result
 * and "where" text back up. The all-products image button ends the screen directly, with result 4
 * and a where fragment, or with result 3.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import java.util.ArrayList;

public class frmProdutosAZ extends Activity {
    Context ctx;
    TableLayout m_grelha;

    /**
     * Option type from the caller. Values 1 and 2 add a stock filter to the query and change what
     * the all-products button returns; any other value, including the default 0, does neither.
     */
    private int m_TipoOpcao = 0;

    private String mloc;
    private String mgrup;
    private String mfam;
    private String msubfam;
    private String mcodigo;
    private String mdescricao;
    /**
     * True on a big display; chooses the 64 or 48 icon and the larger letter text size.
     */
    private boolean bigscr;

    /**
     * Packs the option type and the six filter strings under the keys that onCreate reads back. An
     * empty string turns a filter off in LoadAZ.
     */
    public static Intent GetBaseIntentInv(Context context, int TipoOpcao,
            String palocalizacao, String pagrupo, String pafamilia,
            String pasubfamilia, String pacodigo, String padescricao) {
        Intent i = new Intent(context, frmProdutosAZ.class);
        Bundle extras = new Bundle();
        extras.putInt("TipoOpcao", TipoOpcao);
        extras.putString("localizacao", palocalizacao);
        extras.putString("grupo", pagrupo);
        extras.putString("familia", pafamilia);
        extras.putString("subfamilia", pasubfamilia);
        extras.putString("codigo", pacodigo);
        extras.putString("descricao", padescricao);
        i.putExtras(extras);
        return i;
    }

    protected void onCreate(Bundle savedInstanceState) {

        ctx = this;

        super.onCreate(savedInstanceState);

        bigscr = Funcoes.IsBigDisplay(this);

        // Each key is read only when present, so a missing extra leaves its field at null, or 0
        // for TipoOpcao.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("localizacao")) {
                mloc = extras.getString("localizacao");
            }
            if (extras.containsKey("grupo")) {
                mgrup = extras.getString("grupo");
            }
            if (extras.containsKey("familia")) {
                mfam = extras.getString("familia");
            }
            if (extras.containsKey("subfamilia")) {
                msubfam = extras.getString("subfamilia");
            }
            if (extras.containsKey("TipoOpcao")) {
                m_TipoOpcao = extras.getInt("TipoOpcao");
            }
            if (extras.containsKey("codigo")) {
                mcodigo = extras.getString("codigo");
            }
            if (extras.containsKey("descricao")) {
                mdescricao = extras.getString("descricao");
            }
        }

        setTitle("Selecção de Produto");

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        addContentView(ll, new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));

        ScrollView sv = new ScrollView(ctx);

        sv.setVerticalScrollBarEnabled(true);
        sv.setHorizontalScrollBarEnabled(true);

        addContentView(sv, new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));

        // The table sits inside both a vertical and a horizontal scroll view, so a grid larger
        // than the screen can be scrolled either way.
        HorizontalScrollView hsv = new HorizontalScrollView(ctx);
        sv.addView(hsv, new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));

        m_grelha = new TableLayout(ctx);
        m_grelha.setGravity(Gravity.CENTER);
        m_grelha.setPadding(0, 30, 0, 30);
        hsv.addView(m_grelha);

        LoadAZ();

    }

    /**
     * Rebuilds the grid from scratch on each call. Every filter field is trimmed, so all of them
     * must be set before this runs; an empty value simply drops that condition. Any exception
     * closes the cursor and database, plays the fail sound and shows the message in an alert.
     */
    private void LoadAZ() {

        m_grelha.removeAllViews();

        DB_Empresa dbLocal = new DB_Empresa(this.ctx,
                MainMod.DB_EmpresaName);
        Cursor cur = null;
        try {
            dbLocal.open();

            // upper(substr(...,1,1)) with distinct gives one row per initial, so descriptions
            // starting with "a" and "A" produce a single "A".
            String sql = "select distinct upper(substr(produtosinventario.descricao,1,1)) as letra from produtosinventario  ";
            sql = sql
                    .concat(" Left outer Join Produtos on Produtos.Codigo=ProdutosInventario.Codigo ");

            // Arguments are added in the same order as their ? placeholders are appended. Example:
            // mgrup "G1" with the other filters empty gives "localizacao=? ... grupo=?" and
            // arguments [mloc, "G1"].
            ArrayList<String> wherelist = new ArrayList<String>();
            sql = sql.concat("where produtosinventario.localizacao=? ");
            wherelist.add(mloc);
            // Where Conditions
            sql = sql.concat("and Produtos.Movimenta=1 ");
            if (mgrup.trim().length() != 0) {
                sql = sql.concat("and produtosinventario.grupo=? ");
                wherelist.add(mgrup);
            }
            if (mfam.trim().length() != 0) {
                sql = sql.concat("and produtosinventario.familia=? ");
                wherelist.add(mfam);
            }
            if (msubfam.trim().length() != 0) {
                sql = sql.concat("and produtosinventario.subfamilia=? ");
                wherelist.add(msubfam);
            }
            if (mcodigo.trim().length() != 0) {
                sql = sql.concat("and produtosinventario.codigo like ? ");
                wherelist.add("%" + mcodigo + "%");
            }
            // This clause has two placeholders, so the same pattern is added twice.
            if (mdescricao.trim().length() != 0) {
                sql = sql
                        .concat("and (produtosinventario.descricao like ? or Produtos.DescricaoAgeMar like ?)");
                wherelist.add("%" + mdescricao + "%");
                wherelist.add("%" + mdescricao + "%");
            }

            // Adds the situation filter built by MainMod and keeps a product only if its stock
            // plus the sum of its DocFor quantities is above zero; IfNull makes that sum 0 when
            // there are no DocFor rows. Example: stock 0 with DocFor rows adding up to 3 gives 3
            // and is kept; stock -2 with no rows gives -2 and is dropped.
            if (m_TipoOpcao == 1 || m_TipoOpcao == 2) {
                /*
                 * Só listar produtos com existencias > 0
                 */
                sql = sql.concat(MainMod.sqlSituacoesPesquisa(ctx,
                        MainMod.Utilizador, "Produtos.Situacao"));
                sql = sql
                        .concat(" and produtosinventario.existencia + "
                                + "IfNull((Select Sum(DocFor.Quantidade)  from DocFor Where DocFor.Produto = Produtos.Codigo),0)  > 0 ");
            }

            sql = sql.concat(" Order by produtosinventario.descricao");

            cur = dbLocal.Database()
                    .rawQuery(sql, Funcoes.ArrayList2Array(wherelist));

            if (cur != null) {
                if (cur.getCount() > 0) {
                    // Moves to the first row so that the do/while below reads it before advancing.
                    cur.moveToFirst();

                    TableRow tw1 = new TableRow(ctx);
                    m_grelha.addView(tw1);

                    // Botão Todos
                    final int bwidth = MainMod.BAZ_Width;
                    final int bheight = MainMod.BAZ_Height;
                    // Number of buttons of width bwidth that fit in one row; it drives the row
                    // breaks below.
                    int totcol = Funcoes.getTotBotoesPorCol(this, bwidth);
                    ImageButton ib = new ImageButton(ctx);
                    if (bigscr) {
                        ib.setImageResource(R.drawable.package_view_64);
                    } else {
                        ib.setImageResource(R.drawable.package_view_48);
                    }
                    ib.setMinimumHeight(bheight);
                    tw1.addView(ib);
                    // Returning false leaves the long press unconsumed, so releasing the button
                    // can still run the click handler after the hint is shown.
                    ib.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (m_TipoOpcao != 1 && m_TipoOpcao != 2) {
                                Toast.makeText(
                                        ctx,
                                        "Listar os produtos já inventariados para a localização selecionada de acordo com os filtros existentes.",
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(
                                        ctx,
                                        "Listar as transferências já efectuadas para as localizações selecionadas de acordo com os filtros existentes.",
                                        Toast.LENGTH_LONG).show();
                            }

                            return false;
                        }
                    });

                    ib.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Outside types 1 and 2, the caller receives the filters as a SQL
                            // fragment. Values are written as literals with single quotes doubled,
                            // because this text goes back to the caller rather than through
                            // rawQuery. Example: mfam "O'X" becomes " and
                            // produtosinventario.familia='O''X'". Unlike the query, localizacao is
                            // added here only when it is not empty.
                            if (m_TipoOpcao != 1 && m_TipoOpcao != 2) {
                                Bundle mExtras = new Bundle(); // Set up a new
                                                               // Bundle to send
                                                               // data back.
                                Intent mIntent = new Intent(); // Begin assembling
                                                               // the data being
                                                               // returned.

                                StringBuilder sbw = new StringBuilder();
                                // Where Conditions
                                if (mloc.trim().length() != 0) {
                                    sbw.append(" and produtosinventario.localizacao='"
                                            + mloc.replace("'", "''") + "'");
                                }
                                if (mgrup.trim().length() != 0) {
                                    sbw.append(" and produtosinventario.grupo='"
                                            + mgrup.replace("'", "''") + "'");
                                }
                                if (mfam.trim().length() != 0) {
                                    sbw.append(" and produtosinventario.familia='"
                                            + mfam.replace("'", "''") + "'");
                                }
                                if (msubfam.trim().length() != 0) {
                                    sbw.append(" and produtosinventario.subfamilia='"
                                            + msubfam.replace("'", "''") + "'");
                                }
                                if (mcodigo.trim().length() != 0) {
                                    sbw.append(" and produtosinventario.codigo like '%"
                                            + mcodigo.replace("'", "''") + "%'");
                                }
                                if (mdescricao.trim().length() != 0) {
                                    sbw.append(" and  ( ");
                                    sbw.append(" produtosinventario.descricao like '%"
                                            + mdescricao.replace("'", "''")
                                            + "%'");
                                    sbw.append(" or ");
                                    sbw.append(" Produtos.DescricaoAgeMar like '%"
                                            + mdescricao.replace("'", "''")
                                            + "%'");
                                    sbw.append(" ) ");
                                }

                                mExtras.putString("where", sbw.toString());

                                // Add all the data to an Intent.
                                mIntent.putExtras(mExtras);

                                // Result code 4 tells the caller to use the "where" extra; for
                                // types 1 and 2 the code is 3 and the extras are empty.
                                setResult(4, mIntent);
                            } else {
                                Bundle mExtras = new Bundle(); // Set up a new
                                                               // Bundle to send
                                                               // data back.
                                Intent mIntent = new Intent(); // Begin assembling
                                                               // the data being
                                                               // returned.

                                // Add all the data to an Intent.
                                mIntent.putExtras(mExtras);

                                setResult(3, mIntent);
                            }
                            // Close this UI:
                            finish();
                        }
                    });

                    int rc = 2;

                    if (rc > totcol) {
                        tw1 = new TableRow(ctx);
                        m_grelha.addView(tw1);
                        rc = 1;
                    }

                    rc++;
                    if (rc > totcol) {
                        tw1 = new TableRow(ctx);
                        m_grelha.addView(tw1);
                        rc = 1;
                    }

                    tw1 = new TableRow(ctx);
                    m_grelha.addView(tw1);

                    rc = 1;
                    // Fills each row with up to totcol letters and opens a new row when rc passes
                    // totcol. Example: 12 letters with totcol 5 give rows of 5, 5 and 2.
                    do {
                        if (rc > totcol) {
                            tw1 = new TableRow(ctx);
                            m_grelha.addView(tw1);
                            rc = 1;
                        }

                        final String letra = cur.getString(cur
                                .getColumnIndex("letra"));
                        Button bt = new Button(ctx);
                        bt.setText(letra);
                        bt.setHeight(bheight);
                        bt.setWidth(bwidth);
                        if (bigscr) {
                            bt.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
                        }

                        // The handler takes the letter from the clicked button's text, not from
                        // the captured variable, and starts frmProdutosAAZZ with every current
                        // filter so that the next screen narrows the same product set.
                        bt.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Button but = (Button) v;
                                String butlet = but.getText().toString();
                                Intent it = frmProdutosAAZZ.GetBaseIntentInv(
                                        ctx, m_TipoOpcao, mloc, mgrup, mfam,
                                        msubfam, mcodigo, mdescricao, butlet);
                                startActivityForResult(it,
                                        MainMod.FRMPRODUTOSAAZZ);
                            }
                        });

                        tw1.addView(bt);
                        rc++;
                    } while (cur.moveToNext());

                } else {
                    // With no matching letters, the screen closes at once with RESULT_FIRST_USER,
                    // so the caller can tell that nothing matched.
                    setResult(Activity.RESULT_FIRST_USER);
                    finish();
                }
                cur.close();
            }

            dbLocal.close();
        } catch (Exception ex) {
            if (cur != null)
                cur.close();
            if (dbLocal.Database() != null && dbLocal.Database().isOpen())
                dbLocal.close();
            VibraSounds.Play_Fail(ctx);
            Alert a = new Alert(ctx);
            a.ShowInfoAlert("ERRO", ex.getMessage(), "OK").show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle extras;
        // Only an OK result from the letter screen closes this one. Its "where" extra is copied
        // only when present, and it goes back with RESULT_OK. Any other result leaves the grid
        // open so that another letter can be chosen.
        if (requestCode == MainMod.FRMPRODUTOSAAZZ) {
            if (resultCode == Activity.RESULT_OK) {
                extras = data.getExtras();
                Bundle mExtras = new Bundle(); // Set up a new Bundle to send
                                               // data back.
                Intent mIntent = new Intent(); // Begin assembling the data
                                               // being returned.
                if (extras.containsKey("where")) {
                    mExtras.putString("where", extras.getString("where"));
                }
                mIntent.putExtras(mExtras);
                // Set the result to OK
                setResult(Activity.RESULT_OK, mIntent);
                // Close this UI:
                finish();
            }
        }
    }

}
