package serpro.ppgd.irpf.gui;

import java.awt.BorderLayout;
import java.awt.event.HierarchyEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import serpro.ppgd.irpf.IRPFFacade;
import serpro.ppgd.irpf.IdentificadorDeclaracao;

/**
 * Painel inicial: as declaracoes em preenchimento e as transmitidas.
 */
public class IRPFBemVindos extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JTabbedPane tabbedPane = new JTabbedPane();

    public IRPFBemVindos() {
        super(new BorderLayout());
        add(tabbedPane, BorderLayout.CENTER);
        montarTabPane(0);
        // Refaz as listas sempre que a aba volta a ser exibida: uma entrega feita de outra aba nao as atualiza.
        addHierarchyListener(e -> {
            // SHOWING_CHANGED fires on both show and hide; isShowing keeps only the show.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                atualizarListaDeclaracoesRecentes();
            }
        });
    }

    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    /**
     * Refaz as duas abas e seleciona a aba informada.
     */
    public void montarTabPane(int aba) {
        // Each rebuild lists the data folder again and reads identificadores through the facade
        // cache.
        tabbedPane.removeAll();
        tabbedPane.addTab("Em preenchimento", tabela(IRPFFacade.getListaIdDeclaracoesEmPreenchimento().itens()));
        tabbedPane.addTab("Transmitidas", tabela(IRPFFacade.getListaIdDeclaracoesTransmitidas().itens()));
        // getSelectedIndex gives -1 when no tab is selected; this falls back to the first tab
        // instead.
        tabbedPane.setSelectedIndex(Math.max(0, aba));
    }

    private static JScrollPane tabela(Iterable<IdentificadorDeclaracao> ids) {
        DefaultTableModel model = new DefaultTableModel(new Object[]{"CPF", "Nome", "Recibo"}, 0);
        for (IdentificadorDeclaracao id : ids) {
            // Declarations in preenchimento show "0000000000" as recibo.
            model.addRow(new Object[]{id.getCpf().formatado(), id.getNome().formatado(), id.getNumReciboTransmitido().formatado()});
        }
        return new JScrollPane(new JTable(model));
    }

    public void atualizarListaDeclaracoesRecentes() {
        // The index is read before montarTabPane removes the tabs, so the selected tab survives
        // the rebuild.
        montarTabPane(tabbedPane.getSelectedIndex());
    }
}
