// Part of the stand-in for the tax office's REST back end: the documents it hands out (DARF PDFs
// made with PDFBox, the captcha's image and sound).
package barramento;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * Documentos gerados pelo barramento.
 */
final class DocumentosBarramento {

    private static final float TAXA_AMOSTRAS = 8000f;

    private DocumentosBarramento() {
    }

    /**
     * PDF de uma pagina com o titulo e cada campo recebido, um por linha.
     */
    static byte[] pdfDarf(String titulo, Map<String, String> campos) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream saida = new ByteArrayOutputStream()) {
            PDPage pagina = new PDPage();
            doc.addPage(pagina);
            try (PDPageContentStream texto = new PDPageContentStream(doc, pagina)) {
                texto.beginText();
                texto.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 14);
                texto.setLeading(18);
                texto.newLineAtOffset(50, 740);
                texto.showText(titulo);
                texto.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                for (Map.Entry<String, String> campo : campos.entrySet()) {
                    texto.newLine();
                    texto.showText(campo.getKey() + ": " + campo.getValue());
                }
                texto.endText();
            }
            doc.save(saida);
            return saida.toByteArray();
        }
    }

    /**
     * Imagem PNG com os digitos do captcha.
     */
    static byte[] imagemCaptcha(String digitos) throws IOException {
        BufferedImage imagem = new BufferedImage(160, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = imagem.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, imagem.getWidth(), imagem.getHeight());
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 30));
        for (int i = 0; i < digitos.length(); i++) {
            g.drawString(digitos.substring(i, i + 1), 12 + i * 24, 35 + (i % 2) * 6);
        }
        g.dispose();
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        ImageIO.write(imagem, "png", saida);
        return saida.toByteArray();
    }

    /**
     * Audio WAV com um tom por digito (mais agudo quanto maior o digito), separados por silencio.
     */
    static byte[] somCaptcha(String digitos) throws IOException {
        int tom = (int) (TAXA_AMOSTRAS * 0.3);
        int pausa = (int) (TAXA_AMOSTRAS * 0.1);
        byte[] amostras = new byte[digitos.length() * (tom + pausa)];
        for (int d = 0; d < digitos.length(); d++) {
            double frequencia = 400 + 100 * (digitos.charAt(d) - '0');
            for (int i = 0; i < tom; i++) {
                amostras[d * (tom + pausa) + i] = (byte) (100 * Math.sin(2 * Math.PI * frequencia * i / TAXA_AMOSTRAS));
            }
        }
        AudioFormat formato = new AudioFormat(TAXA_AMOSTRAS, 8, 1, true, false);
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(amostras), formato, amostras.length), AudioFileFormat.Type.WAVE, saida);
        return saida.toByteArray();
    }
}
