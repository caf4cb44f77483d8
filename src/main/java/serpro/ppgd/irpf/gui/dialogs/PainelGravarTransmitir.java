/*
 * Lets the user pick one or more saved declarations in a table and, for each, runs the whole
 * delivery flow: load it, walk through the payment, refund and pending-issue dialogs, write the
 * .DEC file with backups, validate it and send it through Receitanet. The OK button or a
 * double-click hides the host dialog and hands control to the inner ExecutarGravarIdDeclaracao.
 * Its gravar method loops over the selected rows and calls transmitirDeclaracao once per validated
 * file. transmitirDeclaracao reads the certificate checkbox and the static Receitanet instance,
 * which only verificaReceitanetOk creates, so while that instance is null every send ends in the
 * not-installed message. gravar brackets the loop with iniciarGravacaoDemonstrativo and
 * terminarGravacaoDemonstrativo, and clears the facade's declaration-in-save in a finally block.
 */
package serpro.ppgd.irpf.gui.dialogs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

import serpro.ppgd.app.acoes.SairAction;
import serpro.ppgd.formatosexternos.txt.excecao.GeracaoTxtException;
import serpro.ppgd.infraestrutura.PlataformaPPGD;
import serpro.ppgd.infraestrutura.util.FontesUtil;
import serpro.ppgd.irpf.ColecaoIdDeclaracao;
import serpro.ppgd.irpf.DeclaracaoIRPF;
import serpro.ppgd.irpf.IRPFFacade;
import serpro.ppgd.irpf.IdentificadorDeclaracao;
import serpro.ppgd.irpf.gui.ControladorGui;
import serpro.ppgd.irpf.gui.IRPFBemVindos;
import serpro.ppgd.irpf.gui.NavegadorHtml;
import serpro.ppgd.irpf.gui.TableModelSelecionaDeclaracaoPreenchimento;
import serpro.ppgd.irpf.gui.componente.JTaskAction;
import serpro.ppgd.irpf.gui.pendencias.PainelPendencias;
import serpro.ppgd.irpf.gui.util.GuiUtil;
import serpro.ppgd.irpf.gui.util.ProcessoSwing;
import serpro.ppgd.irpf.gui.util.Tarefa;
import serpro.ppgd.irpf.gui.util.tabs.JTaskTabs;
import serpro.ppgd.irpf.nuvem.BarramentoIRPFService;
import serpro.ppgd.irpf.nuvem.UsuarioLogado;
import serpro.ppgd.irpf.tabelas.TabelaAliquotasIRPF;
import serpro.ppgd.irpf.txt.gravacaorestauracao.GravadorTXT;
import serpro.ppgd.irpf.txt.gravacaorestauracao.RepositorioDeclaracaoCentralTxt;
import serpro.ppgd.irpf.txt.util.IRPFTxtUtil;
import serpro.ppgd.irpf.util.AplicacaoPropertiesUtil;
import serpro.ppgd.irpf.util.ConstantesGlobaisIRPF;
import serpro.ppgd.irpf.util.MensagemUtil;
import serpro.ppgd.irpf.util.update.IRPFUpdater;
import serpro.ppgd.negocio.ConstantesGlobais;
import serpro.ppgd.negocio.Pendencia;
import serpro.ppgd.negocio.util.FabricaUtilitarios;
import serpro.ppgd.negocio.util.LogPPGD;
import serpro.ppgd.negocio.util.UtilitariosArquivo;
import serpro.ppgd.negocio.util.UtilitariosString;
import serpro.receitanet.ControleReceitanet;
import serpro.receitanet.Receitanet;

/**
 * Painel para confirmar transmissão de declaração
 */
public class PainelGravarTransmitir extends javax.swing.JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Help topic key; every constructor registers it for both the panel and the Ajuda button.
     */
    private static final String HELP_ID = "Como fazer para.../Entregar Declaração";

    /**
     * Shared by all instances of the panel. Only verificaReceitanetOk assigns it, or resets it to
     * null when creation fails. While it is null, transmitirDeclaracao shows the not-installed
     * message instead of sending.
     */
    private static Receitanet recnet = null;

    /**
     * Folder where the .DEC files are written, passed to each ExecutarGravarIdDeclaracao. It is
     * evaluated once per panel and created by mkdirs in the constructors.
     */
    private File dirSelecionado = new File(UtilitariosArquivo.getPathGravadas());
    private javax.swing.JButton btnAjuda;
    private javax.swing.JButton btnCancelar;
    private javax.swing.JButton btnGravar;
    private javax.swing.JCheckBox chkCertificacaoDigital;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel4;
    /**
     * Declaration table. Its selection turns btnGravar on and off and decides which rows gravar
     * processes.
     */
    private SubpainelDeclaracoesPreenchimento subpainelDeclaracoesPreenchimento;

    /**
     * Creates new form PainelGravarTransmitir
     */
    public PainelGravarTransmitir() {
        // Must run first, because the help registration and the listeners added below use the
        // components it creates.
        initComponents();
        PlataformaPPGD.getPlataforma().setHelpID(this, HELP_ID);
        PlataformaPPGD.getPlataforma().setHelpID(btnAjuda, HELP_ID);

        // Makes sure the save folder exists before any file is written. The boolean result of
        // mkdirs is not checked.
        dirSelecionado.mkdirs();

        // Adds the selection and double-click listeners. It needs the table that initComponents
        // built.
        configurarPainelDeclaracoes();
    }

    /**
     * Cria o painel, marcando a transmissão com certificado digital quando
     * solicitado.
     *
     * @param comCertificado
     */
    public PainelGravarTransmitir(boolean comCertificado) {
        initComponents();
        PlataformaPPGD.getPlataforma().setHelpID(this, HELP_ID);
        PlataformaPPGD.getPlataforma().setHelpID(btnAjuda, HELP_ID);
        // The checkbox is only ever switched on here, so passing false keeps its default unchecked
        // state.
        if (comCertificado) {
            this.chkCertificacaoDigital.setSelected(true);
        }
        dirSelecionado.mkdirs();

        configurarPainelDeclaracoes();
    }

    /**
     * Seleciona o contribuinte passado por parâmetro e, se encontrado,
     * transmite a declaração, com ou sem certificado digital.
     *
     * @param cpfSelecionado
     * @param usarCertificado
     */
    public PainelGravarTransmitir(String cpfSelecionado, boolean usarCertificado) {
        // Chains to the no-argument constructor so the components, help IDs and listeners exist
        // before the CPF lookup.
        this();

        // When no row matches the CPF, nothing is sent and the checkbox keeps its default.
        // Otherwise the delivery starts right away, during construction, and no host dialog is
        // hidden as the OK button does.
        boolean declaracaoSelecionada = selecionarDeclaracao(cpfSelecionado);
        if (declaracaoSelecionada) {
            this.chkCertificacaoDigital.setSelected(usarCertificado);
            transmitir();
        }
    }

    /**
     * Scans the model rows for the first one whose unformatted CPF equals cpf and selects it.
     * Returns false and leaves the selection as it was when no row matches or the table is empty.
     */
    private boolean selecionarDeclaracao(String cpf) {
        boolean retorno = false;
        TableModelSelecionaDeclaracaoPreenchimento model = (TableModelSelecionaDeclaracaoPreenchimento) subpainelDeclaracoesPreenchimento.getTabela().getModel();
        int selIndice = -1;
        for (int cont = 0; cont < model.getRowCount(); cont++) {
            IdentificadorDeclaracao identAtual = model.getIdentificadorDeclaracao(cont);
            if (identAtual.getCpf().naoFormatado().equals(cpf)) {
                // The row sorter may show rows in another order, and the selection methods take
                // view indices. For example, model row 3 may be displayed as view row 0.
                selIndice = subpainelDeclaracoesPreenchimento.getTabela().getRowSorter().convertRowIndexToView(cont);
                break;
            }
        }

        if (selIndice > -1) {
            // A one-row interval replaces any earlier selection, so only this declaration is
            // processed.
            subpainelDeclaracoesPreenchimento.getTabela().setRowSelectionInterval(selIndice, selIndice);
            retorno = true;
        }

        return retorno;
    }

    private void configurarPainelDeclaracoes() {
        // Keeps OK enabled only while at least one row is selected. This mirrors the disabled
        // state set in initComponents.
        subpainelDeclaracoesPreenchimento.getTabela().addDeclaracaoSelectionListener(new javax.swing.event.ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                if (subpainelDeclaracoesPreenchimento.getTabela().getSelectedRowCount() > 0) {
                    btnGravar.setEnabled(true);
                } else {
                    btnGravar.setEnabled(false);
                }
            }
        });

        subpainelDeclaracoesPreenchimento.getTabela().addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {

                // A double-click on a selected row acts like OK. A null event is enough, because
                // the handler never reads it.
                if (e.getClickCount() == 2) {
                    if (subpainelDeclaracoesPreenchimento.getTabela().getSelectedRowCount() > 0) {
                        btnGravarActionPerformed(null);
                    }
                }
            }
        });
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        btnGravar = new javax.swing.JButton();
        btnCancelar = new javax.swing.JButton();
        btnAjuda = new javax.swing.JButton();
        jPanel4 = new javax.swing.JPanel();
        chkCertificacaoDigital = new javax.swing.JCheckBox();
        subpainelDeclaracoesPreenchimento = new SubpainelDeclaracoesPreenchimento();

        setBackground(new java.awt.Color(241, 245, 249));
        setForeground(new java.awt.Color(255, 255, 255));

        jLabel1.setFont(FontesUtil.FONTE_NORMAL);
        jLabel1.setForeground(new java.awt.Color(0, 74, 106));
        jLabel1.setText("Selecione o CPF da Declaração a ser entregue:");

        jPanel1.setBackground(new java.awt.Color(241, 245, 249));
        jPanel1.setForeground(new java.awt.Color(255, 255, 255));

        btnGravar.setMnemonic('o');
        btnGravar.setText("Ok");
        // Starts disabled. Only the selection listener added in configurarPainelDeclaracoes
        // enables it.
        btnGravar.setEnabled(false);
        btnGravar.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnGravarActionPerformed(evt);
            }
        });

        btnCancelar.setMnemonic('C');
        btnCancelar.setText("Cancelar");
        btnCancelar.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelarActionPerformed(evt);
            }
        });

        btnAjuda.setMnemonic('A');
        btnAjuda.setText("Ajuda");

        org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(btnCancelar)
                    .add(btnAjuda)
                    .add(btnGravar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 96, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Gives the three buttons the same width. The vertical link below does the same for their
        // height.
        jPanel1Layout.linkSize(new java.awt.Component[] {btnAjuda, btnCancelar, btnGravar}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(btnGravar)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(btnCancelar)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(btnAjuda)
                .addContainerGap(168, Short.MAX_VALUE))
        );

        jPanel1Layout.linkSize(new java.awt.Component[] {btnAjuda, btnCancelar, btnGravar}, org.jdesktop.layout.GroupLayout.VERTICAL);

        btnGravar.getAccessibleContext().setAccessibleName("OK");

        jPanel4.setBackground(new java.awt.Color(241, 245, 249));
        jPanel4.setForeground(new java.awt.Color(255, 255, 255));

        chkCertificacaoDigital.setBackground(new java.awt.Color(241, 245, 249));
        chkCertificacaoDigital.setFont(FontesUtil.FONTE_NORMAL);
        chkCertificacaoDigital.setText("Transmitir com certificação Digital");
        chkCertificacaoDigital.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jPanel4.add(chkCertificacaoDigital);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel4, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jLabel1)
                        .add(0, 0, Short.MAX_VALUE))
                    .add(subpainelDeclaracoesPreenchimento, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 628, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(subpainelDeclaracoesPreenchimento, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel4, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        );

        jLabel1.getAccessibleContext().setAccessibleName("Selecione o CPF da Declaração a ser entregue. ");
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Hides the host window, whose root must be a JDialog for the cast to hold, and then runs the
     * delivery. The panel object stays alive, so the table selection is still there when gravar
     * reads it.
     */
    private void btnGravarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnGravarActionPerformed
        ((javax.swing.JDialog) SwingUtilities.getRoot(this)).setVisible(false);

        transmitir();
    }//GEN-LAST:event_btnGravarActionPerformed

    /**
     * Builds a fresh helper for each request, bound to dirSelecionado. gravar reads the selection
     * and the checkbox from this panel through the outer instance.
     */
    private void transmitir() {
        ExecutarGravarIdDeclaracao executarGravarIdDeclaracao = new ExecutarGravarIdDeclaracao(dirSelecionado);

        executarGravarIdDeclaracao.gravar();
    }

    /**
     * Closes without sending anything. Like OK, it requires the root to be a JDialog.
     */
    private void btnCancelarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelarActionPerformed
        ((javax.swing.JDialog) SwingUtilities.getRoot(this)).setVisible(false);
    }//GEN-LAST:event_btnCancelarActionPerformed

    /**
     * Inner, non-static class, so it reaches the table, the checkbox and transmitirDeclaracao of
     * the enclosing panel.
     */
    class ExecutarGravarIdDeclaracao {

        private File dir = null;

        public ExecutarGravarIdDeclaracao(File dir) {
            this.dir = dir;
        }

        /**
         * Runs the delivery for every selected row in order. Each row can be skipped by a dialog
         * choice or a validation error, or it can end the whole loop when the user is sent to the
         * pending-issue panel.
         */
        public void gravar() {
            // Applies only when the certificate box is checked on Windows and the Java runtime
            // lacks the mscapi module. If the user declines to quit, the flow goes on anyway.
            if (possuiErroMSCAPI(PainelGravarTransmitir.this.chkCertificacaoDigital.isSelected())) {
                boolean fecharPrograma = GuiUtil.mostrarConfirma(
                        GuiUtil.getParent(),
                        "<html><body style='width:400px; height:80px;'><p>Para a transmissão com o certificado digital é necessário realizar o download da versão mais recente do IRPF "
                        + ConstantesGlobais.EXERCICIO
                        + ", disponível no site da RFB, e executar a reinstalação do programa para substituir a versão atual.</p>"
                        + "<p>Deseja fechar o programa IRPF"
                        + ConstantesGlobais.EXERCICIO
                        + " e acessar o sítio da RFB para download da instação mais recente?</p></body></html>");

                if (fecharPrograma) {
                    // The anonymous SairAction opens the download page in a browser from its exit
                    // hook. Its own close confirmation is switched off because the user has just
                    // confirmed.
                    SairAction fecharAction = new SairAction() {

                        @Override
                        protected void onExitPgd() {
                            NavegadorHtml.executarNavegadorComMsgErro("https://www.gov.br/receitafederal/pt-br/centrais-de-conteudo/download/pgd/dirpf");
                        }
                    };
                    fecharAction.setMostrarConfirmacaoFecharPrograma(false);
                    fecharAction.actionPerformed(null);

                    // This return sits before iniciarGravacaoDemonstrativo and the try block, so
                    // there is nothing to undo.
                    return;
                }
            }

            // Paired with terminarGravacaoDemonstrativo in the finally below. Every exit after
            // this point, whether a return or an exception, passes through it.
            ControladorGui.iniciarGravacaoDemonstrativo();

            String path = "";
            TableModelSelecionaDeclaracaoPreenchimento model = (TableModelSelecionaDeclaracaoPreenchimento) subpainelDeclaracoesPreenchimento.getTabela().getModel();

            int[] linhasSelecionadas = subpainelDeclaracoesPreenchimento.getTabela().getSelectedRows();
            // Table selections are view indices. They are mapped to model indices here, because
            // the model lookups below need model rows.
            final int[] rows = new int[linhasSelecionadas.length]; // Índices das linhas selecionadas convertidos para o modelo

            for (int indice = 0; indice < rows.length; indice++) {
                rows[indice] = subpainelDeclaracoesPreenchimento.getTabela().getRowSorter().convertRowIndexToModel(linhasSelecionadas[indice]);
            }

            try {

                // An empty selection does nothing and shows no message, but the finally block
                // still runs.
                if (rows.length > 0) {
                    path = dir.getPath();

                    boolean declGrav = false;

                    for (int cont = 0; cont < rows.length; cont++) {
                        final IdentificadorDeclaracao identAtual = model.getIdentificadorDeclaracao(rows[cont]);

                        // path is the same for every row, so an empty folder path skips all rows
                        // and ends in the "Entrega cancelada" message.
                        if (path.trim().isEmpty()) {
                            continue;
                        }

                        // Loads the declaration through ProcessoSwing, using the unformatted CPF
                        // and the fixed receipt string.
                        DeclaracaoIRPF declaracao = (DeclaracaoIRPF) ProcessoSwing.executarTarefa(new Tarefa() {

                            public Object definirTarefa() {

                                return IRPFFacade.getInstancia().recuperarDeclaracaoIRPF(identAtual.getCpf().naoFormatado(), "0000000000");
                            }
                        });

                        // Limpa as fichas de trabalho não assalariado sem lançamento
                        declaracao.limparTrabalhoNaoAssalariadoSemLancamento();
                        //Atribui as entrada de FichaLancamentosTrabalhoNaoAssalariado na DeclaracaoIRPF
                        declaracao.atribuirFichaLancamentosTrabalhoNaoAssalariado();

                        // Set for each row but cleared only in the finally block, so after the
                        // loop it still holds the last declaration loaded.
                        IRPFFacade.getInstancia().setDeclaracaoEmGravacao(declaracao);

                        boolean simplesIgualCompleta = declaracao.simplesIgualCompleta();
                        boolean simplesEhMelhor = declaracao.simplesEhMelhor();

                        // Mostrar diálogo com "qual declaração está melhor"
                        if (!simplesIgualCompleta && identAtual.isAjuste() && ((identAtual.isCompleta() && simplesEhMelhor) || (!identAtual.isCompleta() && !simplesEhMelhor))) {
                            PainelGravacaoEntregaModeloMelhor painelGravacaoEntregaModeloMelhor = new PainelGravacaoEntregaModeloMelhor(declaracao, simplesEhMelhor);
                            GuiUtil.exibeDialog(painelGravacaoEntregaModeloMelhor, true, "Confirmação", false);
                        }

                        // Uses >=, so a balance exactly equal to the minimum still opens the quota
                        // dialog.
                        if (identAtual.isAjuste()
                                && declaracao.getModelo().getSaldoImpostoPagar().comparacao(">=", TabelaAliquotasIRPF.ConstantesAliquotas.valorMinIAP.getValor())) {
                            PainelImpostoPagarAcessivel painelImpostoPagar = new PainelImpostoPagarAcessivel(declaracao);
                            GuiUtil.exibeDialog(painelImpostoPagar, true, "Quotas do Imposto a Pagar", false);

                            // The bank-data dialog appears only when automatic debit is
                            // "autorizado". opcao == -1 abandons this declaration: the cache is
                            // cleared and the loop moves to the next row without writing a file.
                            if (declaracao.getResumo().getCalculoImposto().getDebitoAutomatico().naoFormatado().equals("autorizado")) {
                                PainelDadosDebitoAutomatico painelDadosBancarios = new PainelDadosDebitoAutomatico(declaracao);
                                GuiUtil.exibeDialog(painelDadosBancarios, true, "Dados do débito automático", false);
                                if (painelDadosBancarios.opcao == -1) {
                                    IRPFFacade.limpaCacheDeclaracoes();
                                    continue;
                                }
                            }

                            // Saved here for the payable case and saved again after the branches
                            // below.
                            ControladorGui.salvarDemonstrativo(declaracao);
                        } else if (declaracao.getModelo().getImpostoRestituir().comparacao(">", "0,00")) {
                            declaracao.getResumo().getCalculoImposto().getDebitoAutomatico().setConteudo("N");
                            PainelDadosRestituicao painelDadosBancarios = new PainelDadosRestituicao(declaracao);
                            GuiUtil.exibeDialog(painelDadosBancarios, true, "Dados da Restituição", false);
                            if (painelDadosBancarios.opcao == -1) {
                                IRPFFacade.limpaCacheDeclaracoes();
                                continue;
                            }

                            // Saves in a background task. Errors are logged and handled inside the
                            // task, so they never reach the outer catch.
                            ProcessoSwing.executarTarefa(new Tarefa() {

                                public Object definirTarefa() {
                                    try {
                                        ControladorGui.salvarDemonstrativo(declaracao);
                                    } catch (Exception e) {
                                        LogPPGD.erro(e.getMessage());
                                        ControladorGui.tratarException(e);
                                    }

                                    return null;
                                }
                            });
                        }

                        // Runs for every declaration, whichever branch above ran: invalid
                        // dependent references in the assets are removed, then it is saved.
                        declaracao.getBens().limparReferenciasInvalidasDependente(declaracao);
                        ControladorGui.salvarDemonstrativo(declaracao);

                        // Collects pending issues. preExibir runs before the error and warning
                        // counts are read.
                        List<Pendencia> pendencias = FabricaUtilitarios.verificarPendencias(declaracao);
                        PainelPendencias painelPendencias = new PainelPendencias(pendencias);
                        painelPendencias.preExibir();

                        // When there are blocking errors, the user confirms with a message showing
                        // the CPF and the folder. Declining skips to the next row. Accepting opens
                        // the declaration on the pending-issue panel and returns, so later
                        // selected rows are not processed, although the finally block still runs.
                        if (painelPendencias.getQtdTotalErros() > 0) {
                            if (!GuiUtil.mostrarConfirma(PainelGravarTransmitir.this.getParent(), MensagemUtil.getMensagem("gravar_transmitir_erros_impeditivos", new String[]{
                                        identAtual.getCpf().formatado(),
                                        path}))) {
                                IRPFFacade.limpaCacheDeclaracoes();
                                continue;
                            }

                            IRPFFacade.limpaCacheDeclaracoes();

                            ControladorGui.abrirDemonstrativo(declaracao, true);
                            ControladorGui.acionarPainel(painelPendencias);

                            JTaskAction taskAction = ControladorGui.getJanelaPrincipal().getTaskActionDoPainel(PainelPendencias.class.getName());

                            if (taskAction != null) {
                                JTaskTabs tabs = ControladorGui.getJanelaPrincipal().getAbas();
                                tabs.atualizaAbas(taskAction, true);
                            }

                            return;
                        } else if (painelPendencias.getQtdTotalAvisos() > 0) {

                            PainelGravarTransmitirPendenciasNaoImpeditivas painel = new PainelGravarTransmitirPendenciasNaoImpeditivas();
                            GuiUtil.exibeDialog(painel, true, "Entregar Declaração", true);

                            // Reads the static option left by the warnings dialog. Option 2 opens
                            // the pending-issue panel and ends the loop, as with errors. Option 0
                            // skips this row. Any other value goes on to write and send.
                            int opcao = PainelGravarTransmitirPendenciasNaoImpeditivas.OPCAO_SELECIONADA;
                            if (opcao == 2) {
                                IRPFFacade.limpaCacheDeclaracoes();

                                ControladorGui.abrirDemonstrativo(declaracao, true);
                                ControladorGui.acionarPainel(painelPendencias);

                                JTaskAction taskAction = ControladorGui.getJanelaPrincipal().getTaskActionDoPainel(PainelPendencias.class.getName());

                                if (taskAction != null) {
                                    JTaskTabs tabs = ControladorGui.getJanelaPrincipal().getAbas();
                                    tabs.atualizaAbas(taskAction, true);
                                }
                                return;
                            } else if (opcao == 0) {
                                IRPFFacade.limpaCacheDeclaracoes();
                                continue;
                            }
                        }

                        // Se o usuário usou o Gov BR para logar, grava o CPF dele como último CPF autenticado.
                        UsuarioLogado usuarioGovBr = BarramentoIRPFService.getUsuarioLogado();
                        // Null when no Gov BR login is active. Otherwise the extra save stores the
                        // CPF before the file is written.
                        if (usuarioGovBr != null) {
                            declaracao.getUtlimoCPFAutenticado().setConteudo(usuarioGovBr.getCpf());
                            ControladorGui.salvarDemonstrativo(declaracao);
                        }

                        // Builds the .DEC name from the folder and the identifier. The sibling
                        // names replace the first ".DEC" match, which is case-sensitive; a name
                        // without it gives four identical paths.
                        String nomeDec = GravadorTXT.montaNome((byte) 0, path, identAtual);

                        File decFile = new File(nomeDec);
                        File bakFile = new File(nomeDec.replaceFirst("\\.DEC", ".BAK"));
                        File recFile = new File(nomeDec.replaceFirst("\\.DEC", ".REC"));
                        File rakFile = new File(nomeDec.replaceFirst("\\.DEC", ".RAK"));

                        // Keeps one earlier generation: an existing .DEC becomes .BAK after any
                        // older .BAK is deleted. A failed delete or rename throws IOException,
                        // which ends the whole loop with the folder-permission message.
                        if (decFile.exists()) {
                            if (bakFile.exists() && !bakFile.delete()) {
                                throw new IOException("Não foi possível apagar arquivo: " + bakFile.getPath());
                            }

                            if (!decFile.renameTo(bakFile)) {
                                throw new IOException("Não foi possível renomear arquivo: " + decFile.getPath());
                            }
                        }

                        // Rotates the receipt file the same way, from .REC to .RAK.
                        if (recFile.exists()) {
                            if (rakFile.exists() && !rakFile.delete()) {
                                throw new IOException("Não foi possível apagar arquivo: " + rakFile.getPath());
                            }

                            if (!recFile.renameTo(rakFile)) {
                                throw new IOException("Não foi possível renomear arquivo: " + recFile.getPath());
                            }
                        }

                        // Writes the new declaration file at nomeDec, in the folder held by path.
                        GravadorTXT.gravarDeclaracao(identAtual, path);

                        RepositorioDeclaracaoCentralTxt repDeclaracao = null;
                        try {
                            // Reopens the written file and validates it. An IOException shows its
                            // own message and any other exception shows the generic one; both skip
                            // to the next row.
                            repDeclaracao = new RepositorioDeclaracaoCentralTxt("ARQ_IRPF", new File(nomeDec));
                            repDeclaracao.validarDeclaracaoNaoPersistido();
                        } catch (IOException e1) {
                            LogPPGD.erro(e1.getMessage());
                            GuiUtil.mostrarErro(PlataformaPPGD.getPlataforma().getJanelaPrincipal(), e1.getMessage());
                            continue;
                        } catch (Exception e1) {
                            LogPPGD.erro(e1.getMessage());
                            GuiUtil.mostrarErro("erro_inesperado_gravar_transmitir", new String[]{
                                        AplicacaoPropertiesUtil.getVersao(),
                                        AplicacaoPropertiesUtil.getNomeAplicacao() + " " + AplicacaoPropertiesUtil.getExercicio()});
                            continue;
                        }

                        // Marks that at least one file was written and validated. It is set before
                        // sending, so it stays true even if the transmission fails.
                        declGrav = true;
                        // Returns null when the declaration was not sent.
                        String recibo = transmitirDeclaracao(repDeclaracao, identAtual);

                        // The rating dialog needs a non-null receipt and the NAO_EXIBIR_AVALIACAO
                        // preference to be false or absent.
                        boolean exibirAvaliacao = !ControladorGui.getIRPFPreferences().getBoolean(ControladorGui.NAO_EXIBIR_AVALIACAO, false);
                        if (exibirAvaliacao && recibo != null) {

                            GuiUtil.exibeDialog(new PainelAvisoAvaliacao(recibo, usuarioGovBr != null, false), true,
                                    "Avaliação do IRPF" + ConstantesGlobais.EXERCICIO, false);
                        }

                    }

                    // When nothing was written, the user sees the cancellation message. That also
                    // covers rows skipped by dialogs or by validation errors.
                    if (declGrav) {
                        if (ControladorGui.getPainelAtualmenteExibido() instanceof IRPFBemVindos) {
                            ((IRPFBemVindos) ControladorGui.getPainelAtualmenteExibido()).atualizarListaDeclaracoesRecentes();
                        }
                    } else {
                        GuiUtil.mostrarInfo(PlataformaPPGD.getPlataforma().getJanelaPrincipal(), "Entrega cancelada pelo usuário.");
                    }

                    // Rebuilds the welcome tabs and keeps the tab that was selected before.
                    if (ControladorGui.getPainelAtualmenteExibido() instanceof IRPFBemVindos) {
                        IRPFBemVindos bemVindos = (IRPFBemVindos) ControladorGui.getPainelAtualmenteExibido();
                        int abaSelecionada = bemVindos.getTabbedPane().getSelectedIndex();

                        bemVindos.montarTabPane(abaSelecionada);
                    }
                }

            } catch (GeracaoTxtException erroGeracao) {
                // Shows the file-generation error's own text to the user.
                LogPPGD.erro(erroGeracao.getMessage());
                GuiUtil.mostrarErro(PlataformaPPGD.getPlataforma().getJanelaPrincipal(), erroGeracao.getMessage());
            } catch (IOException erroIO) {
                LogPPGD.erro(erroIO.getMessage());
                // Any IOException, including a failed backup rotation, is reported as a
                // folder-permission problem.
                GuiUtil.mostrarErro(PlataformaPPGD.getPlataforma().getJanelaPrincipal(), MensagemUtil.getMensagem("gravar_pasta_sem_permissao"));
            } catch (Exception e) {
                LogPPGD.erro(e.getMessage());
                GuiUtil.mostrarErro("erro_inesperado_gravar_transmitir", new String[]{
                            AplicacaoPropertiesUtil.getVersao(),
                            AplicacaoPropertiesUtil.getNomeAplicacao() + " " + AplicacaoPropertiesUtil.getExercicio()});
            } finally {
                // Runs after normal completion, early returns and exceptions alike.
                IRPFFacade.getInstancia().setDeclaracaoEmGravacao(null);

                ControladorGui.terminarGravacaoDemonstrativo();
            }
        }
    }

    /**
     * Static, so it can be called without a panel instance. Both placeholders of the message
     * receive the exercise year.
     */
    public static void exibeMsgReceitanetNaoInstalado() {
        GuiUtil.mostrarErro(PlataformaPPGD.getPlataforma().getJanelaPrincipal(), MensagemUtil.getMensagem("mensagem_transmitir_declaracao", new String[]{ConstantesGlobais.EXERCICIO,
                ConstantesGlobais.EXERCICIO}));
    }

    @SuppressWarnings("unused")
    private void exibeMsgReceitanetVersaoErrada() {
        // Shows the minimum-version message, filled with the exercise year.
        GuiUtil.mostrarErro(PlataformaPPGD.getPlataforma().getJanelaPrincipal(), MensagemUtil.getMensagem("versa_minima_recnet", new String[]{ConstantesGlobais.EXERCICIO}));
    }

    /**
     * Creates ControleReceitanet on the first successful call and reuses it afterwards. A failing
     * constructor is logged and the field is reset to null, so the next call tries again.
     */
    public static boolean verificaReceitanetOk() {
        boolean ok = false;
        try {
            // Verifica se o receitanet está ok
            if (recnet == null) {
                recnet = new ControleReceitanet();
            }
            ok = true;
        } catch (Exception e) {
            LogPPGD.erro(e.getMessage()); // loga a mensagem de erro
            recnet = null;
            ok = false;
        }
        return ok;
    }

    /**
     * Returns true only when comCertificado is set, the system is Windows, and the output of "java
     * --list-modules" (java command from IRPFUpdater) lacks "mscapi". Any failure to launch the
     * process or read its output leaves false, so the check never blocks delivery.
     */
    public boolean possuiErroMSCAPI(boolean comCertificado) {

        boolean passouPelaVerificacao = false;

        if (comCertificado && FabricaUtilitarios.isWindows()) {

            String javaCmd = IRPFUpdater.getInstance().getJavaCommand();

            try {
                // Verifica se MSCAPI está disponível
                Process process = new ProcessBuilder().command(
                        javaCmd,
                        "--list-modules"
                ).start();

                // Reads all of stdout before waitFor, so the child cannot stall on a full output
                // pipe. The listing is also echoed to the console.
                String response = new String(process.getInputStream().readAllBytes());
                System.out.println("Modulos Java:\n" + response);

                process.waitFor();

                // Example: if the listing has no line containing "mscapi", indexOf returns -1 and
                // the method reports an error.
                passouPelaVerificacao = response.indexOf("mscapi") < 0;

            } catch (Throwable e) {
                System.err.println("Erro na verificacao de modulos Java: " + e.getMessage());
            }
        }

        return passouPelaVerificacao;
    }

    /**
     * Transmite a declaração gravada no repositório passado por parâmetro.
     *
     * @param repDecl
     * @param idTransm
     * @return O recibo da transmissão
     */
    public String transmitirDeclaracao(RepositorioDeclaracaoCentralTxt repDecl, IdentificadorDeclaracao idTransm) {
        // Receitanet fills this buffer. Its text is shown in the success, failure and exception
        // dialogs.
        StringBuffer msg = new StringBuffer();
        String nrRecibo = null;
        try {
            // A null repository returns null with no message.
            if (repDecl != null) {
                boolean comCertif = chkCertificacaoDigital.isSelected();

                // Disparar o envio
                if (recnet == null) {
                    exibeMsgReceitanetNaoInstalado();
                } else {
                    // Sends the file at the repository path with the certificate flag. Codes 0 and
                    // 2 take the success branch, 1 shows msg as an error, and any other code
                    // returns null silently.
                    int retornoReceitaNet = recnet.enviarDeclaracao(PlataformaPPGD.getPlataforma().getJanelaPrincipal(), new File(repDecl.getPath()), comCertif, msg);
                    if (retornoReceitaNet == 0 || retornoReceitaNet == 2) {

                        // retorno positivo
                        if (ControladorGui.getPainelAtualmenteExibido() instanceof IRPFBemVindos) {
                            ((IRPFBemVindos) ControladorGui.getPainelAtualmenteExibido()).atualizarListaDeclaracoesRecentes();
                        }

                        // Reads the receipt from the repository after the send, writes it back to
                        // the repository, and sets both receipt fields of the identifier.
                        nrRecibo = repDecl.recuperarNroRecibo();  // Pega o numero do recibo

                        repDecl.atualizarNroReciboTransmitida(nrRecibo);

                        idTransm.getNumReciboDecRetif().setConteudo(nrRecibo);
                        idTransm.getNumReciboTransmitido().setConteudo(nrRecibo);

                        // Creates a declaration record for the transmitted identifier. The
                        // identifier is then reset to the fixed receipt string so the entry stored
                        // under that string can be reloaded, stamped with the new receipt and
                        // saved.
                        IRPFFacade.criarDeclaracao(idTransm);
                        idTransm.getNumReciboTransmitido().setConteudo("0000000000");
                        DeclaracaoIRPF dec = IRPFFacade.getInstancia().recuperarDeclaracaoIRPF(idTransm.getCpf().naoFormatado(), "0000000000");
                        dec.getIdentificadorDeclaracao().getNumReciboTransmitido().setConteudo(nrRecibo);
                        ControladorGui.salvarDemonstrativo(dec);

                        // Deletes the entry stored under the fixed receipt. If it still exists
                        // afterwards, its stored identifier gets both receipt fields and dec is
                        // saved again.
                        IdentificadorDeclaracao idExcluir = new IdentificadorDeclaracao(idTransm.getCpf().naoFormatado(), "0000000000");
                        List<IdentificadorDeclaracao> ids = new ArrayList<IdentificadorDeclaracao>();
                        ids.add(idExcluir);
                        ControladorGui.excluirDemonstrativo(ids); // exclui o demonstrativo em aberto

                        if (IRPFFacade.existeDeclaracao(idTransm.getCpf().naoFormatado(), "0000000000")) { // verifica se a declaração em aberto ainda existe
                            IdentificadorDeclaracao idPersistido = IRPFFacade.getInstancia().recuperarIdDeclaracao(idTransm.getCpf().naoFormatado(),
                                    "0000000000");                      // recupera o ID para poder atualizá-lo com o número do recibo
                            idPersistido.getNumReciboDecRetif().setConteudo(nrRecibo); // atualiza o Número do recibo da declaração retificada
                            idPersistido.getNumReciboTransmitido().setConteudo(nrRecibo); // atualiza o Número do recibo transmitido
                            dec.getIdentificadorDeclaracao().getNumReciboTransmitido().setConteudo(nrRecibo);
                            IRPFFacade.getInstancia().salvarDeclaracao(dec); // Salvar a declaração junto com o ID

                        }

                        String path = repDecl.getPath();
                        String nomeFileDEC = path;
                        // Drops the last four characters and appends ".REC", assuming a
                        // four-character extension; for example "ABC.DEC" becomes "ABC.REC".
                        String nomeFileREC = path.substring(0, path.length() - 4) + ".REC";

                        path = UtilitariosArquivo.getPathTransmitidas();

                        // cópia dos arquivos de Recibo e Arquivo Transmitido para o Diretório Transmitidas
                        IRPFTxtUtil.copiaBinariaArquivo(nomeFileDEC, path);
                        IRPFTxtUtil.copiaBinariaArquivo(nomeFileREC, path);

                        // Flattens newlines into spaces and inserts <BR> about every 100
                        // characters for the HTML dialog.
                        String mensagemDialog = UtilitariosString.insereQuebraDeLinha(msg.toString().replaceAll("\\n", " "), 100, "<BR>");
                        // The cache is cleared before the list of transmitted declarations is
                        // read.
                        IRPFFacade.limpaCacheDeclaracoes();

                        ColecaoIdDeclaracao decsTransmitidos = IRPFFacade.getListaIdDeclaracoesTransmitidas();
                        List<IdentificadorDeclaracao> idsExcluir = new ArrayList<IdentificadorDeclaracao>();
                        List<IdentificadorDeclaracao> idsExcluirOriginal = new ArrayList<IdentificadorDeclaracao>();
                        // Considers earlier transmissions of the same CPF whose receipt is neither
                        // the fixed string nor the new receipt. Corrections are always removed.
                        // Originals go to the flagged list only when the new declaration is a
                        // correction. Example: sending correction B with original A and correction
                        // C on record puts C in idsExcluir and A in idsExcluirOriginal.
                        for (IdentificadorDeclaracao idSelecionado : decsTransmitidos.itens()) {
                            if (idSelecionado.getCpf().naoFormatado().equals(idTransm.getCpf().naoFormatado()) &&
                                    !idSelecionado.getNumReciboTransmitido().naoFormatado().equals("0000000000") &&
                                    !idSelecionado.getNumReciboTransmitido().naoFormatado().equals(nrRecibo)) {
                                if (idSelecionado.isRetificadora()) {
                                    idsExcluir.add(idSelecionado);
                                } else {
                                    if (idTransm.isRetificadora()) {
                                        idsExcluirOriginal.add(idSelecionado);
                                    } else {
                                        idsExcluir.add(idSelecionado);
                                    }
                                }
                            }
                        }

                        ControladorGui.excluirDemonstrativo(idsExcluir);
                        // Originals are removed with the extra true flag, separately from the
                        // other removals.
                        ControladorGui.excluirDemonstrativo(idsExcluirOriginal, true);

                        // Asks whether to print the receipt. Yes prints from the .DEC path that
                        // was sent.
                        boolean sim = GuiUtil.mostrarConfirma(PlataformaPPGD.getPlataforma().getJanelaPrincipal(), "<HTML>" + mensagemDialog + "<BR><BR>" + MensagemUtil.getMensagem("confirmarTransmissao")
                                + "</HTML>");
                        if (sim) {
                            PainelImprimirRecibo impRec = new PainelImprimirRecibo();
                            impRec.imprimirDec(nomeFileDEC);
                        }

                        return nrRecibo;
                    } else if (retornoReceitaNet == 1) {
                        // retorno negativo
                        GuiUtil.mostrarErro(PlataformaPPGD.getPlataforma().getJanelaPrincipal(), "<html>"
                                + UtilitariosString.insereQuebraDeLinha(msg.toString().replaceAll("\\n", " "), 100, "<br>") + "</html>");
                    }
                }
            }
        } catch (Exception e1) {
            // Test builds print the stack trace; other builds only log the message. Either way the
            // user sees msg, which may be empty if the failure came before the send.
            if (ConstantesGlobaisIRPF.VERSAO_TESTES) {
                e1.printStackTrace();
            } else {
                LogPPGD.erro(e1.getMessage());
            }
            GuiUtil.mostrarErro(PlataformaPPGD.getPlataforma().getJanelaPrincipal(), "<HTML>" + UtilitariosString.insereQuebraDeLinha(msg.toString(), 100, "<BR>") + "</HTML>");

        }
        // Null unless the success branch was reached. An exception raised after the receipt was
        // read still returns that receipt.
        return nrRecibo;
    }
}
