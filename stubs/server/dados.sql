-- Seed of the IAndroidImport stand-in (stubs/server): the company's data.
-- Run once, on the first start, into the server's own database (<data dir>/servidor.db).
-- The tables are those of the company database the app imports (schema.md 4.2); the export
-- (SQLToSQLite_VAUtil) copies their structure and rows. Statements end with ';' at the end of a line.

CREATE TABLE ParamGeral (
  NomeEmpresa         TEXT    DEFAULT '',
  CasaDec             INTEGER DEFAULT 2,
  CasaDecPreco        INTEGER DEFAULT 2,
  CasaDecQuant        INTEGER DEFAULT 2,
  DescRef0            TEXT    DEFAULT '',
  DescRef1            TEXT    DEFAULT '',
  ZerarProduto        INTEGER DEFAULT 0,
  ProdutoDiversos1    TEXT    DEFAULT '',
  ProdutoDiversos2    TEXT    DEFAULT '',
  ProdutoDiversos3    TEXT    DEFAULT '',
  ProdutoDiversos4    TEXT    DEFAULT '',
  ProdutoDiversos5    TEXT    DEFAULT '',
  ProdutoDiversos6    TEXT    DEFAULT '',
  ProdutoDiversos7    TEXT    DEFAULT '',
  ProdutoDiversos8    TEXT    DEFAULT '',
  ControlEspecifico   INTEGER DEFAULT 0,
  Corte1              INTEGER DEFAULT 0,
  Corte2              INTEGER DEFAULT 0,
  Divisao             REAL    DEFAULT 1,
  ControlOficial      INTEGER DEFAULT 0,
  Prefixo1Preco       INTEGER DEFAULT 0,
  Prefixo2Preco       INTEGER DEFAULT 0,
  Prefixo1Quant       INTEGER DEFAULT 0,
  Prefixo2Quant       INTEGER DEFAULT 0,
  PrefixoPrecoCorte1  INTEGER DEFAULT 0,
  PrefixoPrecoCorte2  INTEGER DEFAULT 0,
  PrefixoQuantCorte1  INTEGER DEFAULT 0,
  PrefixoQuantCorte2  INTEGER DEFAULT 0,
  PrefixoPrecoDivisor REAL    DEFAULT 1,
  PrefixoQuantDivisor REAL    DEFAULT 1,
  -- online customer documents (VAUtil_OL_RecolhaDocCli_Ins_0): the default quantity of a line and
  -- whether the user may change its quantity, price, discounts and notes
  QuantDef            REAL    DEFAULT 1,
  ParaQuant           INTEGER DEFAULT 1,
  ParaPreco           INTEGER DEFAULT 1,
  ParaDesc1           INTEGER DEFAULT 1,
  ParaDesc2           INTEGER DEFAULT 1,
  ParaDesc3           INTEGER DEFAULT 1,
  ParaObsLin          INTEGER DEFAULT 1
);

CREATE TABLE UtilConfGeral (
  Utilizador   TEXT PRIMARY KEY,
  Login        TEXT    DEFAULT '',
  Password     TEXT    DEFAULT '',        -- encrypted (CEncripta): Base64 of the UTF-8 text
  AcessoCustos INTEGER DEFAULT 0,
  -- the user record's other fields (Utilizador class, read by MainMod.GetUtilizadorFromLogin)
  Vendedor                 TEXT    DEFAULT '',
  LocalizacaoOrigem        TEXT    DEFAULT '',
  LocalizacaoDestino       TEXT    DEFAULT '',
  Precario                 TEXT    DEFAULT '',
  PVP                      TEXT    DEFAULT '',
  NaoPermiteLanRefExpirada INTEGER DEFAULT 0
);

CREATE TABLE ProdutosInventarioTabelas (
  NumRegisto INTEGER PRIMARY KEY,         -- only via generic Dlg_PesqTabelas/CriaRegistoTabelaComum
  Tabela     TEXT NOT NULL,               -- 'Localizacao','GrupoPro','FamPro','SubFamPro','Vendedores'
  Codigo     TEXT NOT NULL,
  Descricao  TEXT DEFAULT '',
  UNIQUE (Tabela, Codigo)
);

CREATE TABLE Produtos (
  NumRegisto              INTEGER PRIMARY KEY AUTOINCREMENT,
  Codigo                  TEXT NOT NULL UNIQUE,
  CodigoProForneceExterno TEXT    DEFAULT '',
  Descricao               TEXT    DEFAULT '',
  DescricaoAgeMar         TEXT    DEFAULT '',
  Grupo                   TEXT    DEFAULT '',
  Familia                 TEXT    DEFAULT '',
  SubFamilia              TEXT    DEFAULT '',
  Situacao                TEXT    DEFAULT '',   -- only via MainMod.sqlSituacoesPesquisa
  Movimenta               INTEGER DEFAULT 1,    -- IfNull(Movimenta,1) in frmRecolhaDocFor_Ins
  UnidadeVenda            TEXT    DEFAULT '',
  ControloRef             INTEGER DEFAULT 0,
  ControloRef_DtValidade  INTEGER DEFAULT 0,
  ControloRef_Separa      INTEGER DEFAULT 0,
  SAFT_SerialNumber       TEXT    DEFAULT '',   -- 'NoLanca' => ask for serial number
  SAFT_SerialNumberT      TEXT    DEFAULT '',
  PrecoVenda1             REAL    DEFAULT 0,
  PrecoVenda2             REAL    DEFAULT 0,
  PrecoVenda3             REAL    DEFAULT 0,
  PrecoVenda4             REAL    DEFAULT 0,
  IvaTaxaVenda            REAL    DEFAULT 0,
  IvaIncluido             INTEGER DEFAULT 0,
  UltPrecoCompra          REAL    DEFAULT 0,
  UltPrecoCusto           REAL    DEFAULT 0,
  PrecoMedioCusto         REAL    DEFAULT 0,
  Observa                 TEXT    DEFAULT '',
  Foto                    BLOB,
  -- sale discounts (%) and their limits, for online customer documents
  Desconto1               REAL    DEFAULT 0,
  Desconto2               REAL    DEFAULT 0,
  Desconto3               REAL    DEFAULT 0,
  MaxDesconto1            REAL    DEFAULT 100,
  MaxDesconto2            REAL    DEFAULT 100,
  MaxDesconto3            REAL    DEFAULT 100
);
CREATE INDEX IX_Produtos_CodExterno ON Produtos (CodigoProForneceExterno);
CREATE INDEX IX_Produtos_Descricao  ON Produtos (Descricao);

CREATE TABLE ProdutosCodigosBarras (
  CodigoBarras     TEXT NOT NULL,
  ProdutoBase      TEXT NOT NULL,
  ActivaQuantidade INTEGER DEFAULT 0,
  Quantidade       REAL    DEFAULT 0
);
CREATE INDEX IX_ProdutosCodigosBarras_CB ON ProdutosCodigosBarras (CodigoBarras);

CREATE TABLE ProdutosInventario (
  NumRegisto    INTEGER PRIMARY KEY AUTOINCREMENT,
  Codigo        TEXT NOT NULL,
  CodigoBarras  TEXT    DEFAULT '',
  Descricao     TEXT    DEFAULT '',
  TipoProduto   TEXT    DEFAULT '',
  IvaTabVenda   TEXT    DEFAULT '',
  IvaTabCompra  TEXT    DEFAULT '',
  Grupo         TEXT    DEFAULT '',
  Familia       TEXT    DEFAULT '',
  Subfamilia    TEXT    DEFAULT '',           -- so spelt: the app reads it as "Subfamilia"
  Localizacao   TEXT NOT NULL,
  Ref0          TEXT    NOT NULL DEFAULT '',
  Ref1          TEXT    NOT NULL DEFAULT '',
  RefDtValidade TEXT    NOT NULL DEFAULT '',  -- 'YYYY-MM-DD' or ''
  Existencia    REAL    DEFAULT 0,
  Quantidade    REAL    DEFAULT 0,            -- counted quantity
  Inventariado  INTEGER DEFAULT 0,            -- 0 none, 1 counted/unsent, 2 sent
  CtrlExist     INTEGER DEFAULT 0,
  OutUnidades   INTEGER DEFAULT 0,
  OutUniCod     TEXT    DEFAULT '',
  Identifica    TEXT    DEFAULT '',           -- '{GUID}'
  DataSys       TEXT    DEFAULT ''
);
-- App relies on one row per key (frmEnvioTransferenciasArmazemSeleciona:294-336).
-- Relax to a plain index if the missing MainMod.Actualiza* helpers turn out to insert duplicates.
CREATE UNIQUE INDEX UX_ProdInv_Chave ON ProdutosInventario (Codigo, Localizacao, Ref0, Ref1, RefDtValidade);
CREATE INDEX IX_ProdInv_CB  ON ProdutosInventario (CodigoBarras, Localizacao);
CREATE INDEX IX_ProdInv_Loc ON ProdutosInventario (Localizacao, Inventariado);

CREATE TABLE ProdutosImpostos (
  Produto              TEXT NOT NULL,
  ValorUnitario        REAL    DEFAULT 0,
  Factor1              REAL    DEFAULT 0,
  Factor2              REAL    DEFAULT 0,
  Factor3              REAL    DEFAULT 0,
  ConvertePV1          REAL    DEFAULT 0,
  ConvertePV2          REAL    DEFAULT 0,
  ConvertePV3          REAL    DEFAULT 0,
  ConvertePV4          REAL    DEFAULT 0,
  ValorResulSujeitoIVA INTEGER DEFAULT 0
);
CREATE INDEX IX_ProdutosImpostos_Produto ON ProdutosImpostos (Produto);

CREATE TABLE TabTipoMov (
  Codigo     TEXT PRIMARY KEY,
  Descricao  TEXT    DEFAULT '',
  Modulo     TEXT    DEFAULT '',   -- e.g. 'FF'
  AfectaCli  TEXT    DEFAULT '',
  AfectaFor  TEXT    DEFAULT '',   -- 'C+','S+','NA'
  AfectaStk  TEXT    DEFAULT '',   -- 'E+','NA'
  GuiaTransp INTEGER DEFAULT 0,
  IvaCaixa   INTEGER DEFAULT 0
);

CREATE TABLE ConfiguraExportVendedores (
  Vendedor    TEXT NOT NULL,
  Localizacao TEXT DEFAULT ''
);
CREATE INDEX IX_CfgExpVend ON ConfiguraExportVendedores (Vendedor);

CREATE TABLE Localizacoes (
  Codigo    TEXT PRIMARY KEY,
  Descricao TEXT DEFAULT ''
);

CREATE TABLE Clientes (
  NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,   -- read by the generic search (Dlg_PesqTabelas)
  Codigo     TEXT NOT NULL UNIQUE,
  Descricao  TEXT DEFAULT '',
  PrecoStock TEXT DEFAULT '',   -- the customer's price level '1'..'4' (for users whose PVP is 'C')
  Grupo      TEXT DEFAULT '',   -- the customer's group, family and subfamily (quantity discounts)
  Familia    TEXT DEFAULT '',
  SubFamilia TEXT DEFAULT ''
);

-- suppliers (read by the Fornecedor class and its search screen)
CREATE TABLE Fornecedores (
  Codigo    TEXT PRIMARY KEY,
  Descricao TEXT DEFAULT ''
);

CREATE TABLE Etiq (
  NumRegisto INTEGER PRIMARY KEY,
  Codigo     TEXT DEFAULT '',
  Descricao  TEXT DEFAULT '',
  Largura    REAL DEFAULT 0,   -- label size in mm (PrintEtiquetas)
  Altura     REAL DEFAULT 0
);

CREATE TABLE EtiqProdutos (
  NumRegisto             INTEGER PRIMARY KEY,
  Codigo                 TEXT NOT NULL,
  Descricao              TEXT    DEFAULT '',
  ControloRef            INTEGER DEFAULT 0,
  ControloRef_DtValidade INTEGER DEFAULT 0,
  Grupo                  TEXT    DEFAULT '' COLLATE NOCASE,   -- the app sends the group key lower-cased (frmImpEtiquetas:121)
  Familia                TEXT    DEFAULT '',
  SubFamilia             TEXT    DEFAULT ''
);

CREATE TABLE DocCli (
  NumRegisto        INTEGER PRIMARY KEY AUTOINCREMENT,
  Utilizador        TEXT    DEFAULT '',
  Vendedor          TEXT    DEFAULT '',
  Cliente           TEXT    DEFAULT '',
  Tipo              TEXT    DEFAULT '',
  Localizacao       TEXT    DEFAULT '',
  Produto           TEXT    DEFAULT '',
  Descricao         TEXT    DEFAULT '',
  Quantidade        REAL    DEFAULT 0,
  Ref0C             TEXT    DEFAULT '',
  Ref0D             TEXT    DEFAULT '',
  Ref1C             TEXT    DEFAULT '',
  Ref1D             TEXT    DEFAULT '',
  RefDtValidade     TEXT    DEFAULT '',
  SAFT_SerialNumber TEXT    DEFAULT '',
  Identifica        TEXT    DEFAULT '',
  Enviado           INTEGER DEFAULT 0
);
CREATE INDEX IX_DocCli_Envio ON DocCli (Enviado, Tipo, Cliente);

CREATE TABLE DocFor (
  NumRegisto        INTEGER PRIMARY KEY AUTOINCREMENT,
  Utilizador        TEXT    DEFAULT '',
  Vendedor          TEXT    DEFAULT '',
  Fornecedor        TEXT    DEFAULT '',
  Tipo              TEXT    DEFAULT '',
  Localizacao       TEXT    DEFAULT '',
  Produto           TEXT    DEFAULT '',
  Descricao         TEXT    DEFAULT '',
  DescricaoAgeMar   TEXT    DEFAULT '',
  Quantidade        REAL    DEFAULT 0,
  Ref0C             TEXT    DEFAULT '',
  Ref0D             TEXT    DEFAULT '',
  Ref1C             TEXT    DEFAULT '',
  Ref1D             TEXT    DEFAULT '',
  RefDtValidade     TEXT    DEFAULT '',
  SAFT_SerialNumber TEXT    DEFAULT '',
  Identifica        TEXT    DEFAULT '',
  Enviado           INTEGER DEFAULT 0,
  Preco             REAL    DEFAULT 0,      -- AddField(...,"real null") at runtime if missing
  PrecoAlterado     INTEGER DEFAULT 0       -- AddField(...,"integer null") at runtime if missing
);
CREATE INDEX IX_DocFor_Envio   ON DocFor (Enviado, Tipo, Fornecedor);
CREATE INDEX IX_DocFor_Produto ON DocFor (Produto, Localizacao);

CREATE TABLE TransferenciasLocalizacao (
  NumRegisto      INTEGER PRIMARY KEY AUTOINCREMENT,
  TipoOpcao       INTEGER NOT NULL,          -- 1 or 2
  NumRegistoPI    INTEGER,                   -- -> ProdutosInventario.NumRegisto
  Produto         TEXT    DEFAULT '',
  IvaTabVenda     TEXT    DEFAULT '',
  IvaTabCompra    TEXT    DEFAULT '',
  LocalizacaoOri  TEXT    NOT NULL,
  LocalizacaoDest TEXT    NOT NULL,
  Ref0            TEXT    DEFAULT '',
  Ref1            TEXT    DEFAULT '',
  RefDtValidade   TEXT    DEFAULT '',
  Quantidade      REAL    DEFAULT 0,
  Observacoes     TEXT    DEFAULT '',
  Vendedor        TEXT    DEFAULT '',
  Utilizador      TEXT    DEFAULT '',
  DataSys         TEXT    DEFAULT '',
  Identifica      TEXT    DEFAULT ''
);
CREATE INDEX IX_Transf_Grupo ON TransferenciasLocalizacao (TipoOpcao, LocalizacaoOri, LocalizacaoDest);
CREATE INDEX IX_Transf_PI    ON TransferenciasLocalizacao (NumRegistoPI);

-- The service's own: transfer lines received by VAUtil_Transferencias (not exported to the app).
CREATE TABLE TransferenciasRecebidas (
  NumRegisto      INTEGER PRIMARY KEY AUTOINCREMENT,
  DataEnvio       TEXT    DEFAULT '',        -- the app's Data
  UtilizadorEnvio TEXT    DEFAULT '',        -- the app's Utilizador
  Ficheiro        TEXT    DEFAULT '',        -- the upload, kept in <data dir>/recebidos
  TipoOpcao       INTEGER,
  Produto         TEXT    DEFAULT '',
  IvaTabVenda     TEXT    DEFAULT '',
  IvaTabCompra    TEXT    DEFAULT '',
  LocalizacaoOri  TEXT    NOT NULL,
  LocalizacaoDest TEXT    NOT NULL,
  Observacoes     TEXT    DEFAULT '',
  Vendedor        TEXT    DEFAULT '',
  Ref0            TEXT    DEFAULT '',
  Ref1            TEXT    DEFAULT '',
  RefDtValidade   TEXT    DEFAULT '',
  Quantidade      REAL    DEFAULT 0,
  DataSys         TEXT    DEFAULT '',
  Utilizador      TEXT    DEFAULT '',
  Identifica      TEXT    DEFAULT ''
);

-- The service's own: supplier document lines received by VAUtil_RecolhasDocFor (not exported to the
-- app); each (DataEnvio, Tipo, Fornecedor) is one document.
CREATE TABLE DocForRecebidos (
  NumRegisto        INTEGER PRIMARY KEY AUTOINCREMENT,
  DataEnvio         TEXT    DEFAULT '',      -- the app's Data
  Ficheiro          TEXT    DEFAULT '',      -- the upload, kept in <data dir>/recebidos
  Utilizador        TEXT    DEFAULT '',
  Vendedor          TEXT    DEFAULT '',
  Fornecedor        TEXT    DEFAULT '',
  Tipo              TEXT    DEFAULT '',
  Localizacao       TEXT    DEFAULT '',
  Produto           TEXT    DEFAULT '',
  Descricao         TEXT    DEFAULT '',
  DescricaoAgeMar   TEXT    DEFAULT '',
  Quantidade        REAL    DEFAULT 0,
  Ref0C             TEXT    DEFAULT '',
  Ref0D             TEXT    DEFAULT '',
  Ref1C             TEXT    DEFAULT '',
  Ref1D             TEXT    DEFAULT '',
  RefDtValidade     TEXT    DEFAULT '',
  Identifica        TEXT    DEFAULT '',
  SAFT_SerialNumber TEXT    DEFAULT '',
  Preco             REAL    DEFAULT 0,
  PrecoAlterado     INTEGER DEFAULT 0
);

-- The service's own: customer document lines received by VAUtil_RecolhasDocCli (not exported to the
-- app); each (DataEnvio, Tipo, Cliente) is one document.
CREATE TABLE DocCliRecebidos (
  NumRegisto        INTEGER PRIMARY KEY AUTOINCREMENT,
  DataEnvio         TEXT    DEFAULT '',      -- the app's Data
  Ficheiro          TEXT    DEFAULT '',      -- the upload, kept in <data dir>/recebidos
  Utilizador        TEXT    DEFAULT '',
  Vendedor          TEXT    DEFAULT '',
  Cliente           TEXT    DEFAULT '',
  Tipo              TEXT    DEFAULT '',
  Localizacao       TEXT    DEFAULT '',
  Produto           TEXT    DEFAULT '',
  Descricao         TEXT    DEFAULT '',
  Quantidade        REAL    DEFAULT 0,
  Ref0C             TEXT    DEFAULT '',
  Ref0D             TEXT    DEFAULT '',
  Ref1C             TEXT    DEFAULT '',
  Ref1D             TEXT    DEFAULT '',
  RefDtValidade     TEXT    DEFAULT '',
  Identifica        TEXT    DEFAULT '',
  SAFT_SerialNumber TEXT    DEFAULT ''
);

-- Online customer documents (VAUtil_OL_*): quantity discounts, other units, products kept for some
-- customers only, the users in online entry, and the documents with their lines; the service's own
-- tables (ClientesProdutos aside, not exported to the app).
-- TipoReg: 'C' Agrup = a customer, 'G' a customer group, 'F' a family, 'S' a subfamily.
CREATE TABLE TabDescProQuant (
  Produto        TEXT NOT NULL,
  TipoReg        TEXT NOT NULL,
  Agrup          TEXT NOT NULL,
  ChaveDescricao TEXT DEFAULT '',
  QuantIni       REAL DEFAULT 0,
  QuantFim       REAL DEFAULT 0,
  PerDesc1       REAL DEFAULT 0,
  PerDesc2       REAL DEFAULT 0,
  PerDesc3       REAL DEFAULT 0
);

CREATE TABLE OutUnidades (
  Codigo    TEXT PRIMARY KEY,
  Descricao TEXT DEFAULT ''
);

-- a product with rows here moves only for these customers (exported with the customers: the app's
-- offline customer documents check it too)
CREATE TABLE ClientesProdutos (
  Cliente TEXT NOT NULL,
  Produto TEXT NOT NULL
);

-- compositions: the components of a product and their quantity per unit of it (a product with rows
-- here has ProdutoComposicao = 1; VAUtil_OL_RecolhaDocCli_Ins_1_Composicao exports its components)
CREATE TABLE ProdutosComposicao (
  NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT,
  Produto    TEXT NOT NULL,
  Componente TEXT NOT NULL,
  Quantidade REAL DEFAULT 1
);

-- users locked by VAUtil_OL_LockUser until VAUtil_OL_UnlockUser
CREATE TABLE UtilizadoresOnline (
  Utilizador TEXT PRIMARY KEY
);

-- one open document per (Utilizador, Vendedor, Cliente, Tipo); closed when the user leaves (unlock)
CREATE TABLE DocCliOnline (
  NumDoc     INTEGER PRIMARY KEY AUTOINCREMENT,
  Tipo       TEXT    DEFAULT '',
  Cliente    TEXT    DEFAULT '',
  Utilizador TEXT    DEFAULT '',
  Vendedor   TEXT    DEFAULT '',
  Data       TEXT    DEFAULT '',
  Aberto     INTEGER DEFAULT 1
);

CREATE TABLE DocCliOnlineLinhas (
  Identifica        TEXT PRIMARY KEY,   -- '{GUID}', the reply of VAUtil_OL_RecolhaDocCli_Ins_GravaLinha
  NumDoc            INTEGER NOT NULL,
  Produto           TEXT    DEFAULT '',
  Localizacao       TEXT    DEFAULT '',
  Ref0              TEXT    DEFAULT '',
  Ref1              TEXT    DEFAULT '',
  RefDtValidade     TEXT    DEFAULT '',
  Quantidade        REAL    DEFAULT 0,
  Preco             REAL    DEFAULT 0,
  PVP               TEXT    DEFAULT '',   -- '1'..'4' the sale price level of Preco, 'D' another price
  Desconto1         REAL    DEFAULT 0,
  Desconto2         REAL    DEFAULT 0,
  Desconto3         REAL    DEFAULT 0,
  TabIva            TEXT    DEFAULT '',
  TaxaIva           REAL    DEFAULT 0,
  IvaIncluido       INTEGER DEFAULT 0,
  UnidadeVenda      TEXT    DEFAULT '',
  OutUniCod         TEXT    DEFAULT '',
  OutUniQuant       REAL    DEFAULT 0,
  PrecoCusto        REAL    DEFAULT 0,
  PrecoCompra       REAL    DEFAULT 0,
  ActualizaCustos   INTEGER DEFAULT 0,
  Promocao          TEXT    DEFAULT '',   -- 'T', 'D', 'P' or ''
  Observacoes       TEXT    DEFAULT '',
  SAFT_SerialNumber TEXT    DEFAULT ''
);

-- ---------------------------------------------------------------- data

INSERT INTO ParamGeral (NomeEmpresa, CasaDec, CasaDecPreco, CasaDecQuant, DescRef0, DescRef1, ZerarProduto)
VALUES ('Armazéns do Exemplo, Lda', 2, 2, 2, 'Lote', 'Tamanho', 0);
-- barcodes that carry a quantity (CortesCodigoProduto): '29', the 4-digit product code, the quantity in
-- thousandths (7 digits), e.g. 2910010005000 = 5 of product 1001
UPDATE ParamGeral SET ControlOficial = 1, Corte1 = 12, Prefixo1Quant = 29, PrefixoQuantCorte1 = 4, PrefixoQuantDivisor = 1000;

-- passwords: '1234', '0000', '4321'
INSERT INTO UtilConfGeral (Utilizador, Login, Password, AcessoCustos, Vendedor, LocalizacaoOrigem, LocalizacaoDestino, Precario, PVP, NaoPermiteLanRefExpirada) VALUES
  ('ADM', 'admin', 'MTIzNA==', 1, '',    '001', '002', '',  '1', 0),
  ('U01', 'joao',  'MDAwMA==', 0, 'V01', '001', '004', '',  '1', 1),
  ('U02', 'maria', 'NDMyMQ==', 0, 'V02', '002', '003', 'P', '2', 0);

INSERT INTO Localizacoes (Codigo, Descricao) VALUES
  ('001', 'Armazém Central'),
  ('002', 'Loja Porto'),
  ('003', 'Loja Lisboa'),
  ('004', 'Carrinha 1');

INSERT INTO ProdutosInventarioTabelas (Tabela, Codigo, Descricao) VALUES
  ('Localizacao', '001', 'Armazém Central'),
  ('Localizacao', '002', 'Loja Porto'),
  ('Localizacao', '003', 'Loja Lisboa'),
  ('Localizacao', '004', 'Carrinha 1'),
  ('GrupoPro',  'G01', 'Ferragens'),
  ('GrupoPro',  'G02', 'Alimentar'),
  ('FamPro',    'F01', 'Parafusaria'),
  ('FamPro',    'F02', 'Ferramentas'),
  ('FamPro',    'F03', 'Bebidas'),
  ('FamPro',    'F04', 'Conservas'),
  ('SubFamPro', 'S01', 'Inox'),
  ('SubFamPro', 'S02', 'Ferramenta manual'),
  ('SubFamPro', 'S03', 'Águas'),
  ('SubFamPro', 'S04', 'Sumos'),
  ('SubFamPro', 'S05', 'Peixe'),
  ('Vendedores', 'V01', 'Ana Sousa'),
  ('Vendedores', 'V02', 'Rui Costa');

INSERT INTO Produtos (Codigo, Descricao, DescricaoAgeMar, Grupo, Familia, SubFamilia, UnidadeVenda, ControloRef, ControloRef_DtValidade, SAFT_SerialNumber,
                      PrecoVenda1, PrecoVenda2, PrecoVenda3, PrecoVenda4, IvaTaxaVenda, IvaIncluido, UltPrecoCompra, UltPrecoCusto, PrecoMedioCusto, Observa) VALUES
  ('1001', 'Parafuso inox M6x20 (cx 100)', 'PARAF INOX M6X20', 'G01', 'F01', 'S01', 'CX', 0, 0, '',        4.50,  4.20,  4.00,  3.80, 23, 1,  2.10,  2.25,  2.20, ''),
  ('1002', 'Porca inox M6 (cx 100)',       'PORCA INOX M6',    'G01', 'F01', 'S01', 'CX', 0, 0, '',        3.20,  3.00,  2.90,  2.70, 23, 1,  1.40,  1.50,  1.45, ''),
  ('1003', 'Chave de fendas 6 mm',         'CHAVE FENDAS 6',   'G01', 'F02', 'S02', 'UN', 0, 0, '',        6.90,  6.50,  6.20,  5.90, 23, 1,  3.10,  3.30,  3.20, ''),
  ('1004', 'Berbequim 500 W',              'BERBEQUIM 500W',   'G01', 'F02', 'S02', 'UN', 0, 0, 'NoLanca', 59.90, 57.00, 55.00, 52.00, 23, 1, 31.00, 32.50, 32.00, 'Pede número de série'),
  ('2001', 'Água mineral 1,5 L',           'AGUA MIN 1,5L',    'G02', 'F03', 'S03', 'UN', 1, 1, '',        0.45,  0.42,  0.40,  0.38,  6, 1,  0.18,  0.20,  0.19, ''),
  ('2002', 'Sumo de laranja 1 L',          'SUMO LARANJA 1L',  'G02', 'F03', 'S04', 'UN', 1, 1, '',        1.99,  1.89,  1.79,  1.69, 23, 1,  0.80,  0.90,  0.85, ''),
  ('2003', 'Atum em azeite 120 g',         'ATUM AZEITE 120G', 'G02', 'F04', 'S05', 'UN', 1, 1, '',        1.49,  1.39,  1.35,  1.29,  6, 1,  0.65,  0.70,  0.68, ''),
  ('3001', 'Luvas de trabalho',            'LUVAS TRABALHO',   'G01', 'F02', 'S02', 'PAR', 1, 0, '',       3.50,  3.30,  3.10,  2.90, 23, 1,  1.20,  1.30,  1.25, '');

INSERT INTO ProdutosCodigosBarras (CodigoBarras, ProdutoBase, ActivaQuantidade, Quantidade) VALUES
  ('5601234100017', '1001', 0, 0),
  ('5601234100024', '1002', 0, 0),
  ('5601234100031', '1003', 0, 0),
  ('5601234100048', '1004', 0, 0),
  ('5601234200014', '2001', 0, 0),
  ('15601234200011', '2001', 1, 6),
  ('5601234200021', '2002', 0, 0),
  ('5601234200038', '2003', 0, 0),
  ('5601234300011', '3001', 0, 0);

INSERT INTO ProdutosInventario (Codigo, CodigoBarras, Descricao, TipoProduto, IvaTabVenda, IvaTabCompra, Grupo, Familia, SubFamilia, Localizacao, Ref0, Ref1, RefDtValidade, Existencia, CtrlExist) VALUES
  ('1001', '5601234100017', 'Parafuso inox M6x20 (cx 100)', 'P', '3', '3', 'G01', 'F01', 'S01', '001', '',      '',  '',           120, 1),
  ('1001', '5601234100017', 'Parafuso inox M6x20 (cx 100)', 'P', '3', '3', 'G01', 'F01', 'S01', '002', '',      '',  '',            35, 1),
  ('1001', '5601234100017', 'Parafuso inox M6x20 (cx 100)', 'P', '3', '3', 'G01', 'F01', 'S01', '003', '',      '',  '',            20, 1),
  ('1002', '5601234100024', 'Porca inox M6 (cx 100)',       'P', '3', '3', 'G01', 'F01', 'S01', '001', '',      '',  '',            80, 1),
  ('1002', '5601234100024', 'Porca inox M6 (cx 100)',       'P', '3', '3', 'G01', 'F01', 'S01', '002', '',      '',  '',            15, 1),
  ('1003', '5601234100031', 'Chave de fendas 6 mm',         'P', '3', '3', 'G01', 'F02', 'S02', '001', '',      '',  '',            25, 0),
  ('1003', '5601234100031', 'Chave de fendas 6 mm',         'P', '3', '3', 'G01', 'F02', 'S02', '003', '',      '',  '',             8, 0),
  ('1003', '5601234100031', 'Chave de fendas 6 mm',         'P', '3', '3', 'G01', 'F02', 'S02', '004', '',      '',  '',             3, 0),
  ('1004', '5601234100048', 'Berbequim 500 W',              'P', '3', '3', 'G01', 'F02', 'S02', '001', '',      '',  '',            10, 1),
  ('1004', '5601234100048', 'Berbequim 500 W',              'P', '3', '3', 'G01', 'F02', 'S02', '002', '',      '',  '',             4, 1),
  ('2001', '5601234200014', 'Água mineral 1,5 L',           'P', '1', '1', 'G02', 'F03', 'S03', '001', 'L2401', '',  '2025-12-31', 300, 1),
  ('2001', '5601234200014', 'Água mineral 1,5 L',           'P', '1', '1', 'G02', 'F03', 'S03', '001', 'L2405', '',  '2026-06-30', 150, 1),
  ('2001', '5601234200014', 'Água mineral 1,5 L',           'P', '1', '1', 'G02', 'F03', 'S03', '002', 'L2401', '',  '2025-12-31',  60, 1),
  ('2002', '5601234200021', 'Sumo de laranja 1 L',          'P', '3', '3', 'G02', 'F03', 'S04', '001', 'L2410', '',  '2026-03-31',  90, 1),
  ('2002', '5601234200021', 'Sumo de laranja 1 L',          'P', '3', '3', 'G02', 'F03', 'S04', '003', 'L2410', '',  '2026-03-31',  24, 1),
  ('2003', '5601234200038', 'Atum em azeite 120 g',         'P', '1', '1', 'G02', 'F04', 'S05', '001', 'A0917', '',  '2028-09-30', 200, 1),
  ('2003', '5601234200038', 'Atum em azeite 120 g',         'P', '1', '1', 'G02', 'F04', 'S05', '004', 'A0917', '',  '2028-09-30',  48, 1),
  ('3001', '5601234300011', 'Luvas de trabalho',            'P', '3', '3', 'G01', 'F02', 'S02', '001', 'LV01',  'M', '',            40, 1),
  ('3001', '5601234300011', 'Luvas de trabalho',            'P', '3', '3', 'G01', 'F02', 'S02', '001', 'LV01',  'L', '',            30, 1),
  ('3001', '5601234300011', 'Luvas de trabalho',            'P', '3', '3', 'G01', 'F02', 'S02', '002', 'LV01',  'M', '',            12, 1);

INSERT INTO ProdutosImpostos (Produto, ValorUnitario, Factor1, Factor2, Factor3, ConvertePV1, ConvertePV2, ConvertePV3, ConvertePV4, ValorResulSujeitoIVA) VALUES
  ('2002', 0.10, 1, 0, 0, 1, 1, 1, 1, 1);

-- the product photo (a 24x24 PNG: a blue disc)
UPDATE Produtos SET Foto = X'89504E470D0A1A0A0000000D4948445200000018000000180803000000D7A9CDCA00000006504C5445FFFFFF1E78DC2BF93005000000374944415478DA6360201F3082010E610C294614804B1C4906970423230E195C128C8C3864065482747F901156B8831D7744E1895AE2010074B7013DE70161BF0000000049454E44AE426082' WHERE Codigo = '2001';

INSERT INTO TabTipoMov (Codigo, Descricao, Modulo, AfectaCli, AfectaFor, AfectaStk, GuiaTransp, IvaCaixa) VALUES
  ('FCF', 'Fatura de fornecedor',   'FF', 'NA', 'C+', 'E+', 0, 0),
  ('GRF', 'Guia de receção',        'FF', 'NA', 'NA', 'E+', 0, 0),
  ('ECF', 'Encomenda a fornecedor', 'FF', 'NA', 'NA', 'NA', 0, 0),
  ('FAC', 'Fatura',                 'FC', 'D+', 'NA', 'S-', 0, 0),
  ('GRM', 'Guia de remessa',        'FC', 'NA', 'NA', 'S-', 1, 0),
  ('ENC', 'Encomenda de cliente',   'FC', 'NA', 'NA', 'NA', 0, 0);

INSERT INTO ConfiguraExportVendedores (Vendedor, Localizacao) VALUES
  ('V01', '004'),
  ('V02', '003');

INSERT INTO Clientes (Codigo, Descricao) VALUES
  ('C0001', 'Café Central, Lda'),
  ('C0002', 'Mercearia Silva'),
  ('C0003', 'Consumidor final');

INSERT INTO Fornecedores (Codigo, Descricao) VALUES
  ('F0001', 'Distribuidora do Norte, SA'),
  ('F0002', 'Ferragens do Vale, Lda');

INSERT INTO Etiq (NumRegisto, Codigo, Descricao, Largura, Altura) VALUES
  (1, 'E01', 'Preço 40x30', 40, 30),
  (2, 'E02', 'Código de barras 58x40', 58, 40);

INSERT INTO EtiqProdutos (Codigo, Descricao, ControloRef, ControloRef_DtValidade, Grupo, Familia, SubFamilia) VALUES
  ('1001', 'Parafuso inox M6x20 (cx 100)', 0, 0, 'G01', 'F01', 'S01'),
  ('1003', 'Chave de fendas 6 mm',         0, 0, 'G01', 'F02', 'S02'),
  ('2001', 'Água mineral 1,5 L',           1, 1, 'G02', 'F03', 'S03'),
  ('2002', 'Sumo de laranja 1 L',          1, 1, 'G02', 'F03', 'S04'),
  ('3001', 'Luvas de trabalho',            1, 0, 'G01', 'F02', 'S02');

-- online customer documents
UPDATE Produtos SET MaxDesconto1 = 10, MaxDesconto2 = 5, MaxDesconto3 = 5 WHERE Grupo = 'G01';
UPDATE Clientes SET PrecoStock = '2', Grupo = 'HOR' WHERE Codigo = 'C0001';
UPDATE Clientes SET PrecoStock = '3', Grupo = 'RET' WHERE Codigo = 'C0002';
UPDATE Clientes SET PrecoStock = '1' WHERE Codigo = 'C0003';
UPDATE ProdutosInventario SET OutUnidades = 1, OutUniCod = 'KG' WHERE Codigo = '1002';

INSERT INTO TabDescProQuant (Produto, TipoReg, Agrup, ChaveDescricao, QuantIni, QuantFim, PerDesc1, PerDesc2, PerDesc3) VALUES
  ('2001', 'G', 'HOR',   'Água para hotelaria', 24,  99,    5, 0, 0),
  ('2001', 'G', 'HOR',   'Água para hotelaria', 100, 99999, 8, 0, 0),
  ('1001', 'C', 'C0002', 'Parafusos Silva',     10,  99999, 3, 0, 0);

INSERT INTO OutUnidades (Codigo, Descricao) VALUES
  ('KG', 'Quilograma'),
  ('MT', 'Metro'),
  ('CX', 'Caixa');

INSERT INTO ClientesProdutos (Cliente, Produto) VALUES
  ('C0001', '1004');

-- a kit sold with its components: 1 bolt box and 2 nut boxes a kit
INSERT INTO Produtos (Codigo, Descricao, DescricaoAgeMar, Grupo, Familia, SubFamilia, UnidadeVenda, PrecoVenda1, PrecoVenda2, PrecoVenda3, PrecoVenda4,
                      IvaTaxaVenda, IvaIncluido, UltPrecoCompra, UltPrecoCusto, PrecoMedioCusto) VALUES
  ('5001', 'Kit de fixação inox M6', 'KIT FIXACAO INOX M6', 'G01', 'F01', 'S01', 'UN', 12.00, 11.50, 11.00, 10.50, 23, 1, 5.00, 5.20, 5.10);
INSERT INTO ProdutosInventario (Codigo, Descricao, TipoProduto, IvaTabVenda, IvaTabCompra, Grupo, Familia, SubFamilia, Localizacao, Existencia) VALUES
  ('5001', 'Kit de fixação inox M6', 'P', '3', '3', 'G01', 'F01', 'S01', '001', 10);
INSERT INTO ProdutosComposicao (Produto, Componente, Quantidade) VALUES
  ('5001', '1001', 1),
  ('5001', '1002', 2);
