/*
 * Edits the bank, branch and account that receive the refund, reading and writing them on the
 * declaration's tax calculation. The text fields start with the unformatted stored values. Ok
 * copies all three back and sets opcao to 1, while Cancelar leaves the calculation untouched and
 * sets opcao to -1. Either button only hides the enclosing window, so the caller reads opcao after
 * the dialog returns.
 */
package serpro.ppgd.irpf.gui.dialogs;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import serpro.ppgd.irpf.DeclaracaoIRPF;

/**
 * Banco, agencia e conta da restituicao. opcao fica -1 quando o usuario cancela.
 */
public class PainelDadosRestituicao extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at -1, so closing the window without pressing a button reads as a cancel.
     */
    public int opcao = -1;

    public PainelDadosRestituicao(DeclaracaoIRPF declaracao) {
        this(declaracao, "Conta para crédito da restituição:");
    }

    /**
     * Subclasses can pass a different heading for the first row.
     */
    protected PainelDadosRestituicao(DeclaracaoIRPF declaracao, String titulo) {
        // Two columns with any number of rows: components fill left to right in add order, so each
        // label sits beside the field added after it.
        super(new GridLayout(0, 2, 10, 10));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        DeclaracaoIRPF.CalculoImposto calculo = declaracao.getResumo().getCalculoImposto();
        JTextField txtBanco = new JTextField(calculo.getBanco().naoFormatado(), 10);
        JTextField txtAgencia = new JTextField(calculo.getAgencia().naoFormatado(), 10);
        JTextField txtConta = new JTextField(calculo.getConta().naoFormatado(), 10);

        JButton btnOk = new JButton("Ok");
        btnOk.addActionListener(e -> {
            calculo.getBanco().setConteudo(txtBanco.getText());
            calculo.getAgencia().setConteudo(txtAgencia.getText());
            calculo.getConta().setConteudo(txtConta.getText());
            opcao = 1;
            // Hides rather than disposes; GuiUtil.exibeDialog disposes a modal dialog once
            // setVisible returns.
            SwingUtilities.getWindowAncestor(this).setVisible(false);
        });
        JButton btnCancelar = new JButton("Cancelar");
        btnCancelar.addActionListener(e -> {
            opcao = -1;
            SwingUtilities.getWindowAncestor(this).setVisible(false);
        });

        add(new JLabel(titulo));
        // This empty cell keeps the title alone on its row so the label and field pairs below line
        // up.
        add(new JLabel());
        add(new JLabel("Banco:"));
        add(txtBanco);
        add(new JLabel("Agência:"));
        add(txtAgencia);
        add(new JLabel("Conta:"));
        add(txtConta);
        add(btnOk);
        add(btnCancelar);
    }
}
