/*
 * Read-only two-column table model of the declarations still being filled in, showing CPF and
 * name. The list is taken once, when the model is created, so it does not follow later saves or
 * deletions. getIdentificadorDeclaracao maps a selected row back to its identifier.
 */
package serpro.ppgd.irpf.gui;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import serpro.ppgd.irpf.IRPFFacade;
import serpro.ppgd.irpf.IdentificadorDeclaracao;

/**
 * CPF e nome das declaracoes ainda nao entregues.
 */
public class TableModelSelecionaDeclaracaoPreenchimento extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    private static final String[] COLUNAS = {"CPF", "Nome"};

    private final List<IdentificadorDeclaracao> ids = IRPFFacade.getListaIdDeclaracoesEmPreenchimento().itens();

    @Override
    public int getRowCount() {
        return ids.size();
    }

    @Override
    public int getColumnCount() {
        return COLUNAS.length;
    }

    @Override
    public String getColumnName(int coluna) {
        return COLUNAS[coluna];
    }

    @Override
    public Object getValueAt(int linha, int coluna) {
        IdentificadorDeclaracao id = ids.get(linha);
        // Any column other than 0 yields the name.
        return coluna == 0 ? id.getCpf().formatado() : id.getNome().formatado();
    }

    public IdentificadorDeclaracao getIdentificadorDeclaracao(int linha) {
        return ids.get(linha);
    }
}
