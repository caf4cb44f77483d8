/*
 * Builds the delivery receipt text from a saved .DEC file and the .REC file beside it, then sends
 * the text to the printer. Any exception, from a missing file to a record with too few fields,
 * ends in an error dialog and does not propagate.
 */
package serpro.ppgd.irpf.gui.dialogs;

import java.awt.BorderLayout;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextArea;

import serpro.ppgd.irpf.gui.util.GuiUtil;
import serpro.ppgd.negocio.CPF;

/**
 * Recibo de entrega montado a partir do .DEC e do .REC ao lado dele.
 */
public class PainelImprimirRecibo extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * The panel only hosts this area; imprimirDec fills it and prints it.
     */
    private final JTextArea txtRecibo = new JTextArea();

    public PainelImprimirRecibo() {
        super(new BorderLayout());
        add(txtRecibo, BorderLayout.CENTER);
    }

    public void imprimirDec(String decPath) {
        try {
            List<String> linhas = Files.readAllLines(new File(decPath).toPath(), StandardCharsets.UTF_8);
            // The fields follow the DEC header written by GravadorTXT: 1 exercise, 2 CPF, 3 name,
            // 5 model C or S, 6 R or O. The limit -1 keeps trailing empty fields.
            String[] dec = linhas.get(0).split("\\|", -1);
            // The second line is CALC, already formatted: 1 base, 2 tax due, 3 withheld, 4 to pay,
            // 5 to refund, 6 quotas.
            String[] calc = linhas.get(1).split("\\|", -1);
            // Replaces the last four characters, the .DEC extension, with .REC; for example,
            // a/b.DEC becomes a/b.REC.
            String[] rec = Files.readAllLines(new File(decPath.substring(0, decPath.length() - 4) + ".REC").toPath(), StandardCharsets.UTF_8).get(0).split("\\|", -1);
            txtRecibo.setText("RECIBO DE ENTREGA DA DECLARAÇÃO DE AJUSTE ANUAL - EXERCÍCIO " + dec[1]
                    + "\n\nCPF: " + new CPF(dec[2]).formatado() + "\nNome: " + dec[3]
                    + "\nModelo: " + (dec[5].equals("C") ? "completo" : "simplificado") + (dec[6].equals("R") ? " (retificadora)" : " (original)")
                    + "\n\nBase de cálculo: " + calc[1] + "\nImposto devido: " + calc[2] + "\nImposto retido: " + calc[3]
                    + "\nImposto a pagar: " + calc[4] + " em " + calc[6] + " quota(s)\nImposto a restituir: " + calc[5]
                    + "\n\nNúmero do recibo: " + rec[3] + "\nRecebida em: " + rec[4]);
            // print() with no arguments opens the print dialog and blocks until printing ends or
            // the user cancels.
            txtRecibo.print();
        } catch (Exception e) {
            GuiUtil.mostrarErro(GuiUtil.getParent(), "Não foi possível imprimir o recibo: " + e.getMessage());
        }
    }
}
