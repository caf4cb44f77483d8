package serpro.ppgd.irpf.gui.util.tabs;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import serpro.ppgd.irpf.gui.ControladorGui;
import serpro.ppgd.irpf.gui.componente.JTaskAction;

/**
 * Abas da janela principal, uma por tarefa; a aba selecionada e o painel exibido.
 */
public class JTaskTabs extends JTabbedPane {

    private static final long serialVersionUID = 1L;

    /**
     * Index i here must match tab i. Only adicionarAba keeps the two in step.
     */
    private final List<JTaskAction> acoes = new ArrayList<>();

    public JTaskTabs() {
        // Also fires when the first tab is added, since that selects it.
        addChangeListener(e -> {
            if (getSelectedComponent() != null) {
                ControladorGui.acionarPainel((JComponent) getSelectedComponent());
            }
        });
    }

    public void adicionarAba(JTaskAction acao, JComponent painel) {
        acoes.add(acao);
        addTab(acao.getTitulo(), painel);
    }

    public List<JTaskAction> getAcoes() {
        return acoes;
    }

    /**
     * Poe o painel exibido agora na aba da tarefa e, se pedido, seleciona essa aba.
     */
    public void atualizaAbas(JTaskAction acao, boolean selecionar) {
        // An acao never added gives -1, and setComponentAt then throws IndexOutOfBoundsException.
        int indice = acoes.indexOf(acao);
        JComponent painel = ControladorGui.getPainelAtualmenteExibido();
        setComponentAt(indice, painel);
        if (selecionar) {
            // Reselecting the tab already selected fires no change event, so acionarPainel is not
            // called again.
            setSelectedIndex(indice);
        }
    }
}
