/*
 * Shows the declarations from TableModelSelecionaDeclaracaoPreenchimento in a scrollable table
 * whose column headers sort the rows. The table is exposed so callers can listen to selection
 * changes.
 */
package serpro.ppgd.irpf.gui.dialogs;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableRowSorter;

import serpro.ppgd.irpf.gui.TableModelSelecionaDeclaracaoPreenchimento;

/**
 * Tabela ordenavel das declaracoes ainda nao entregues.
 */
public class SubpainelDeclaracoesPreenchimento extends JPanel {

    private static final long serialVersionUID = 1L;

    private final TabelaDeclaracoes tabela = new TabelaDeclaracoes();

    public SubpainelDeclaracoesPreenchimento() {
        super(new BorderLayout());
        TableModelSelecionaDeclaracaoPreenchimento model = new TableModelSelecionaDeclaracaoPreenchimento();
        tabela.setModel(model);
        // With a sorter, view row indexes can differ from model rows, so callers convert them with
        // convertRowIndexToModel before reading the model.
        tabela.setRowSorter(new TableRowSorter<>(model));
        add(new JScrollPane(tabela), BorderLayout.CENTER);
    }

    public TabelaDeclaracoes getTabela() {
        return tabela;
    }

    /**
     * Tabela que avisa quando a selecao de declaracoes muda.
     */
    public static class TabelaDeclaracoes extends JTable {

        private static final long serialVersionUID = 1L;

        public void addDeclaracaoSelectionListener(ListSelectionListener listener) {
            // Events come from the selection model and also fire while a selection is still
            // adjusting, so check getValueIsAdjusting to react only once.
            getSelectionModel().addListSelectionListener(listener);
        }
    }
}
