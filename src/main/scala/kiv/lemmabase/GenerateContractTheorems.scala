package kiv.lemmabase

import kiv.dataasm.MakeStaticSeq
import kiv.expr.{ExceptionSpecification, Sdiae}
import kiv.expr.FormulaFct.mk_t_f_con
import kiv.parser.PreContractTheorem
import kiv.printer.Prettyprint.xformat
import kiv.prog.ProgConstrs
import kiv.proof.Seq
import kiv.spec.{ContractTheorem, Theorem}
import kiv.util.Typeerror

object GenerateContractTheorems {
  /**
   * The theorems stating that the operations satisfy the contracts of the contract theorems. The
   * base of a contract theorem is the operation (its declaration name) of the first specification
   * of finding that has it (of the specification the theorem names, if it names one). The base's
   * contract, if it has one, is strengthened by the theorem's: preconditions, guarantees and
   * postconditions are conjoined, the atomic guards added. The theorem, named as the contract
   * theorem, is "pre ⊦ ⟨|op#(params)|⟩ post" (strong diamond, as the obligation inv-OP of a data
   * ASM) with the contract's exceptions as exceptional postconditions. A contract theorem with
   * the name of an obligation, or whose base is found nowhere, is an error at its location.
   */
  def generateTheoremsFromContracts(contracts: List[(ContractTheorem, Option[PreContractTheorem])], obligations: List[Theorem],
                                    finding: FindBaseContracts): List[Theorem] =
    contracts.map { case (ct, precontract) =>
      if (obligations.exists(_.theoremname == ct.theoremname))
        throw Typeerror(xformat("The contract theorem ~A has the name of a proof obligation.", ct.theoremname),
          precontract.map(_.theoremname.loc))
      val decls = finding.basespecs.filter(spec => ct.specname.forall(_ == spec._1)).flatMap(_._2)
      val decl = decls.find(_.declname == ct.basecontract).getOrElse(throw Typeerror(
        xformat("The base ~A of the contract theorem ~A is no operation of ~{~A~^, ~}.", ct.basecontract, ct.theoremname,
          ct.specname.map(List(_)).getOrElse(finding.basespecs.map(_._1))), precontract.map(_.baseContract.loc)))
      val given = ct.contract
      val contract = decl.contract match {
        case Some(base) => base.increment(mk_t_f_con(base.pre, given.pre), mk_t_f_con(base.guar, given.guar),
          given.atomicguards, mk_t_f_con(base.post, given.post))
        case None => given
      }
      val fpl = decl.declprocdecl.fpl
      val call = ProgConstrs.mkcall(decl.declprocdecl.proc, ProgConstrs.mkapl(fpl.fvalueparams, fpl.fvarparams, fpl.foutparams))
      val fma = Sdiae(call, contract.post, contract.throws ++ ExceptionSpecification.default_dia)
      Theorem(ct.theoremname, MakeStaticSeq.static_seq_specvars(Seq(List(contract.pre), List(fma)), Nil), Nil, "")
    }
}
