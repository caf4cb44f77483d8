/*
 * Lists a declaration's pendencies in a table and counts the errors and the warnings. The list is
 * held from construction. preExibir rebuilds the rows and the counts from it and must run before
 * the getters, which return 0 until then.
 */
package serpro.ppgd.irpf.gui.pendencias;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import serpro.ppgd.negocio.Pendencia;

/**
 * Pendencias da declaracao: tipo, campo e mensagem.
 */
public class PainelPendencias extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Kept by reference, so preExibir sees items the caller adds to this list after construction.
     */
    private final List<Pendencia> pendencias;

    private final DefaultTableModel model = new DefaultTableModel(new Object[]{"Tipo", "Campo", "Mensagem"}, 0);

    private final JLabel lblTotais = new JLabel();

    private int qtdTotalErros;

    private int qtdTotalAvisos;

    public PainelPendencias(List<Pendencia> pendencias) {
        super(new BorderLayout());
        this.pendencias = pendencias;
        add(lblTotais, BorderLayout.NORTH);
        add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
    }

    /**
     * Preenche a tabela e conta os erros e os avisos.
     */
    public void preExibir() {
        // Clears the rows and the counters, so repeated calls do not accumulate.
        model.setRowCount(0);
        qtdTotalErros = 0;
        qtdTotalAvisos = 0;
        for (Pendencia pendencia : pendencias) {
            // Only severity ERRO counts as an error and every other severity is a warning. For
            // example, 2 ERRO and 3 others give "Erros: 2   Avisos: 3".
            boolean erro = pendencia.getSeveridade() == Pendencia.ERRO;
            qtdTotalErros += erro ? 1 : 0;
            qtdTotalAvisos += erro ? 0 : 1;
            model.addRow(new Object[]{erro ? "Erro" : "Aviso", pendencia.getCampo(), pendencia.getMensagem()});
        }
        lblTotais.setText("Erros: " + qtdTotalErros + "   Avisos: " + qtdTotalAvisos);
    }

    public int getQtdTotalErros() {
        return qtdTotalErros;
    }

    public int getQtdTotalAvisos() {
        return qtdTotalAvisos;
    }
}
