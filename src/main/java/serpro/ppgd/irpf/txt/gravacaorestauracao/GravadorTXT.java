/*
 * Writes one declaration as a .DEC text file. gravarDeclaracao loads the declaration through
 * IRPFFacade by CPF and transmitted receipt number and turns it into '|' separated records. It
 * hands them to RepositorioDeclaracaoCentralTxt.gravar, which appends the FIM record with the line
 * count and CRC32. The DEC header has nine fields, the count validarDeclaracaoNaoPersistido
 * expects. Its last field is the receipt number that atualizarNroReciboTransmitida replaces.
 */
package serpro.ppgd.irpf.txt.gravacaorestauracao;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import serpro.ppgd.formatosexternos.txt.excecao.GeracaoTxtException;
import serpro.ppgd.irpf.DeclaracaoIRPF;
import serpro.ppgd.irpf.IRPFFacade;
import serpro.ppgd.irpf.IdentificadorDeclaracao;
import serpro.ppgd.negocio.ConstantesGlobais;

/**
 * Gravacao do arquivo .DEC de uma declaracao, com campos separados por '|': cabecalho DEC,
 * calculo CALC, um DEP por dependente, um BEM por bem e o registro final FIM.
 */
public final class GravadorTXT {

    private GravadorTXT() {
    }

    /**
     * Nome do arquivo: <path>/<cpf>-<exercicio>-ORIGI.DEC, ou RETIF para uma retificadora.
     */
    public static String montaNome(byte tipo, String path, IdentificadorDeclaracao id) {
        // Example: path p, CPF c, not a rectifying declaration gives p, the separator, then
        // c-EXERCICIO-ORIGI.DEC.
        return path + File.separator + id.getCpf().naoFormatado() + "-" + ConstantesGlobais.EXERCICIO + "-" + (id.isRetificadora() ? "RETIF" : "ORIGI") + ".DEC";
    }

    public static void gravarDeclaracao(IdentificadorDeclaracao id, String path) throws GeracaoTxtException, IOException {
        // Looks up by the id's CPF and transmitted receipt; the records then use the loaded
        // declaration's own identifier.
        DeclaracaoIRPF dec = IRPFFacade.getInstancia().recuperarDeclaracaoIRPF(id.getCpf().naoFormatado(), id.getNumReciboTransmitido().naoFormatado());
        if (dec == null) {
            // A missing declaration stops the method before any file is written.
            throw new GeracaoTxtException("Declaração não encontrada para o CPF " + id.getCpf().formatado() + ".");
        }
        IdentificadorDeclaracao ident = dec.getIdentificadorDeclaracao();
        DeclaracaoIRPF.Modelo modelo = dec.getModelo();
        DeclaracaoIRPF.CalculoImposto calculo = dec.getResumo().getCalculoImposto();
        List<String> linhas = new ArrayList<>();
        // Header order: DEC, exercise, CPF, name, A or S, C or S, R or O, receipt of the rectified
        // declaration, transmitted receipt. Values are joined as they are, so a '|' inside one
        // would shift the fields that readers split on.
        linhas.add(String.join("|", "DEC", ConstantesGlobais.EXERCICIO, ident.getCpf().naoFormatado(), ident.getNome().naoFormatado(),
                ident.isAjuste() ? "A" : "S", ident.isCompleta() ? "C" : "S", ident.isRetificadora() ? "R" : "O",
                ident.getNumReciboDecRetif().naoFormatado(), ident.getNumReciboTransmitido().naoFormatado()));
        // Money values are written formatted, while quotas and bank data are written unformatted.
        // Automatic debit becomes S only for "autorizado".
        linhas.add(String.join("|", "CALC", modelo.getBaseCalculo().formatado(), modelo.getImpostoDevido().formatado(), dec.getImpostoRetido().formatado(),
                modelo.getSaldoImpostoPagar().formatado(), modelo.getImpostoRestituir().formatado(), calculo.getNumQuotas().naoFormatado(),
                calculo.getDebitoAutomatico().naoFormatado().equals("autorizado") ? "S" : "N",
                calculo.getBanco().naoFormatado(), calculo.getAgencia().naoFormatado(), calculo.getConta().naoFormatado()));
        // Writes one DEP line per dependent and then one BEM line per asset, in the order the
        // declaration returns them. Empty lists add no lines.
        for (DeclaracaoIRPF.Dependente dependente : dec.getDependentes()) {
            linhas.add(String.join("|", "DEP", dependente.getCpf().naoFormatado(), dependente.getNome().naoFormatado()));
        }
        for (DeclaracaoIRPF.Bem bem : dec.getBens().getItens()) {
            linhas.add(String.join("|", "BEM", bem.getDiscriminacao().naoFormatado(), bem.getValor().formatado(), bem.getCpfDependente().naoFormatado()));
        }
        // The file name comes from the passed id. Files.write in gravar truncates any existing
        // file of that name.
        RepositorioDeclaracaoCentralTxt.gravar(new File(montaNome((byte) 0, path, id)), linhas);
    }
}
