/*
 * Splits a scanned code into a product code and an embedded quantity or price, using settings in
 * MainMod. Nothing is cut unless a control mode is on, Config_Corte1 is non-zero and the code is
 * longer than Config_Corte1 characters. The official mode runs after the specific mode and
 * overwrites its result when a price or quantity prefix matches.
 */
package pt.elsif.vautil;

public class CortesCodigoProduto {

	public class CortesCodigoProdutoRet {
		public boolean Cortou = false;
		public String CodigoProduto = "";
		public String tipoCorteQ_P = "";
		public double Corte1 = 0d;
		public double Corte2 = 0d;
	}

	public CortesCodigoProdutoRet CheckCorte(String codigoproduto) {

		CortesCodigoProdutoRet cortecodigo = new CortesCodigoProdutoRet();

		// CAPTURA CdPro

		cortecodigo.CodigoProduto  = codigoproduto;

		if (MainMod.Config_ControlEspecifico==0 && MainMod.Config_ControlOficial==0) return cortecodigo;
		if (MainMod.Config_Corte1==0) return cortecodigo;

		// codigoproduto must not be null once cutting is configured, because this test sits
		// outside the try.
		if (codigoproduto.length() > MainMod.Config_Corte1) {

			// CORTE POIS EXISTEM NUMEROS A MAIS

			try {

				// CONTROLO ESPECIFICO
				if (MainMod.Config_ControlEspecifico==1) {

					String xCodigoProduto = Funcoes.cSubString(codigoproduto, 0, MainMod.Config_Corte1, false);
					// Example: with Config_Corte1 7 and Config_Divisao 1000, the tail of
					// "123456700250" is "00250". That parses as 250, giving Corte2 0.25.
					int xQuantidade = Integer.parseInt(codigoproduto.substring(MainMod.Config_Corte1));

					cortecodigo.Cortou = true;
					cortecodigo.CodigoProduto = xCodigoProduto;
					cortecodigo.Corte1 = Double.parseDouble(xCodigoProduto);
					double aQuantidade = xQuantidade;
					aQuantidade = aQuantidade / MainMod.Config_Divisao;
					cortecodigo.Corte2 = aQuantidade;
					cortecodigo.tipoCorteQ_P = "Q";

				}

				// RESTANTES POSSIBILIDADES
				String prefixo = null;
				if (MainMod.Config_ControlOficial==1) {

					// PREFIXO DE PRECO
					prefixo = Funcoes.cSubString(codigoproduto, 0, 2, false);
					if (prefixo.equals(String.valueOf(MainMod.Config_Prefixo1Preco))
							|| prefixo.equals(String.valueOf(MainMod.Config_Prefixo2Preco))) {

						String xCodigoProduto = Funcoes.cSubString(codigoproduto, 2, MainMod.Config_PrefixoPrecoCorte1, false);
						// This skips the two prefix characters and the product part. With
						// PrefixoPrecoCorte1 5 and "2112345001990", substring(7) is "001990",
						// which is 1990, and a divisor of 100 gives 19.9.
						int xPreco = Integer.parseInt(codigoproduto.substring(MainMod.Config_PrefixoPrecoCorte1 + 2));

						cortecodigo.Cortou = true;
						cortecodigo.Corte1 = Double.parseDouble(xCodigoProduto);
						double aPreco = xPreco;
						aPreco = aPreco / MainMod.Config_PrefixoPrecoDivisor;
						cortecodigo.Corte2 = aPreco;
						cortecodigo.CodigoProduto = xCodigoProduto;
						cortecodigo.tipoCorteQ_P = "P";

					}

					// PREFIXO DE QUANTIDADE
					if (prefixo.equals(String.valueOf(MainMod.Config_Prefixo1Quant))
							|| prefixo.equals(String.valueOf(MainMod.Config_Prefixo2Quant))) {

						String xCodigoProduto = Funcoes.cSubString(codigoproduto, 2, MainMod.Config_PrefixoQuantCorte1, false);
						int xQuantidade = Integer.parseInt(codigoproduto.substring(MainMod.Config_PrefixoQuantCorte1 + 2));

						cortecodigo.Cortou = true;
						cortecodigo.Corte1 = Double.parseDouble(xCodigoProduto);
						double aQuantidade = xQuantidade;
						aQuantidade = aQuantidade / MainMod.Config_PrefixoQuantDivisor;
						cortecodigo.Corte2 = aQuantidade;
						cortecodigo.CodigoProduto = xCodigoProduto;
						cortecodigo.tipoCorteQ_P = "Q";

					}

				}

			} catch (Exception e) {
				// Any parse failure, such as non-digits or a tail too large for int, undoes the
				// cut. Corte1, Corte2 and tipoCorteQ_P are not reset, so read them only when
				// Cortou is true.
				cortecodigo.Cortou = false;
				cortecodigo.CodigoProduto = codigoproduto;
			}

		}			

		return  cortecodigo;

	}

}
