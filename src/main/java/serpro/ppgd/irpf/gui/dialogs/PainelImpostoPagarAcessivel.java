/*
 * Shows the tax balance to pay and edits the number of quotas and the automatic debit on the
 * declaration's tax calculation. The controls start from the stored values. Only Ok writes them
 * back, and then it hides the enclosing window. There is no cancel button, so closing the window
 * leaves the calculation unchanged.
 */
package serpro.ppgd.irpf.gui.dialogs;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import serpro.ppgd.irpf.DeclaracaoIRPF;

/**
 * Saldo do imposto a pagar: numero de quotas (1 a 8) e se o pagamento e por debito automatico.
 */
public class PainelImpostoPagarAcessivel extends JPanel {

    private static final long serialVersionUID = 1L;

    public PainelImpostoPagarAcessivel(DeclaracaoIRPF declaracao) {
        super(new GridLayout(0, 2, 10, 10));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        DeclaracaoIRPF.CalculoImposto calculo = declaracao.getResumo().getCalculoImposto();

        JComboBox<String> cmbQuotas = new JComboBox<>(new String[]{"1", "2", "3", "4", "5", "6", "7", "8"});
        // If the stored text is not one of "1" to "8", the non-editable combo keeps its current
        // selection, the first item "1".
        cmbQuotas.setSelectedItem(calculo.getNumQuotas().naoFormatado());
        // Debit counts as authorized only when the stored text equals "autorizado"; any other
        // value, including empty, selects Não.
        JRadioButton rdbDebitoSim = new JRadioButton("Sim", calculo.getDebitoAutomatico().naoFormatado().equals("autorizado"));
        JRadioButton rdbDebitoNao = new JRadioButton("Não", !rdbDebitoSim.isSelected());
        ButtonGroup grupo = new ButtonGroup();
        grupo.add(rdbDebitoSim);
        grupo.add(rdbDebitoNao);
        JPanel debito = new JPanel();
        debito.add(rdbDebitoSim);
        debito.add(rdbDebitoNao);

        JButton btnOk = new JButton("Ok");
        btnOk.addActionListener(e -> {
            calculo.getNumQuotas().setConteudo((String) cmbQuotas.getSelectedItem());
            // Writes "autorizado" or "N"; GravadorTXT turns these into S or N in the CALC record.
            calculo.getDebitoAutomatico().setConteudo(rdbDebitoSim.isSelected() ? "autorizado" : "N");
            SwingUtilities.getWindowAncestor(this).setVisible(false);
        });

        add(new JLabel("Saldo do imposto a pagar:"));
        add(new JLabel("R$ " + declaracao.getModelo().getSaldoImpostoPagar().formatado()));
        add(new JLabel("Número de quotas:"));
        add(cmbQuotas);
        add(new JLabel("Débito automático:"));
        add(debito);
        // This empty cell pushes Ok into the right-hand column.
        add(new JLabel());
        add(btnOk);
    }
}
