//#CTL2
// A group record gives the number of item records that follow it; each item comes out with its
// customer, and a last line gives the total quantity. No initialState: the selector picks the first.
integer remaining = 0;
integer total = 0;

function integer nextState(integer lastRecordIdx) {
	if (lastRecordIdx == 0) {
		remaining = $in.0.count;
	} else {
		remaining = remaining - 1;
	}
	if (remaining > 0) return 1;
	return 0;
}

function integer nextOutput(integer lastRecordIdx, integer seq) {
	if (lastRecordIdx == 0 || seq > 0) return -2;
	if (lastRecordIdx == 2) {
		$out.0.customer = "all";
		$out.0.qty = total;
		return 0;
	}
	$out.0.* = $in.1.*;
	$out.0.customer = $in.0.customer;
	total = total + $in.1.qty;
	return 0;
}

function integer finalState(integer lastRecordIdx) {
	return 2;
}
